package com.tc.yuanshi.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSBaseActivity;

/**
 * The app's name, version and copyright under the title given as extra.
 */
public class AboutActivity extends YSBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		((TextView) findViewById(R.id.about_name)).setText(ysApplication.app_name);
		((TextView) findViewById(R.id.version_text)).setText(String.format(getString(R.string.verson_format), ysApplication.app_ver_name));
		((TextView) findViewById(R.id.copyright_text)).setText(R.string.copyright);
	}

	@Override
	protected void initActionBar() {
		// Runs inside setContentView, before the text views are filled, and takes the title from
		// the intent.
		setTitleText(getIntent().getStringExtra("title"));
	}
}
