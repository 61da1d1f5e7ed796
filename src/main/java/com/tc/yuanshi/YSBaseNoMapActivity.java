/*
 * Keeps the default city's id in city_id. It is read at create and again on every resume, so a
 * default chosen on another screen is picked up, and the city's folder path is built from it.
 */
package com.tc.yuanshi;

import android.os.Bundle;

import com.tc.yuanshi.city.CityDownloadUtil;

/**
 * Base of the screens that show the default city's data.
 */
public abstract class YSBaseNoMapActivity extends YSBaseActivity {
	/** The default city, read again on every resume. */
	protected String city_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		city_id = CityDownloadUtil.getDefaultCityId(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		city_id = CityDownloadUtil.getDefaultCityId(this);
	}

	public String getCityRootPath() {
		return ysApplication.getYSRootPath() + city_id + "/";
	}
}
