package com.tc.yuanshi.activity;

import com.tc.yuanshi.YSBaseActivity;

// SKELETON: filled by its slice
public class WeiboActivity extends YSBaseActivity {
	@Override
	protected void initActionBar() {
	}
}
