package com.tc.yuanshi.activity;

import com.tc.yuanshi.YSMainNoMapActivity;

// SKELETON: filled by the guide slice (issue 4)
public class GuideActivity extends YSMainNoMapActivity {
	@Override
	protected void initActionBar() {
	}

	@Override
	protected void onCityServiceBind() {
	}

	@Override
	protected void onCityDataChanged() {
	}
}
