package com.tc.yuanshi.activity;

import com.tc.yuanshi.YSBaseActivity;

// SKELETON: filled by its slice
public class SettingActivity extends YSBaseActivity {
	@Override
	protected void initActionBar() {
	}
}
