package com.tc.yuanshi.city;

import com.tc.yuanshi.YSBaseActivity;

// SKELETON: filled by the city slice (issue 3)
public class CityActivity extends YSBaseActivity {
	@Override
	protected void initActionBar() {
	}
}
