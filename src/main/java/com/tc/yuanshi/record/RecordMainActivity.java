package com.tc.yuanshi.record;

import com.tc.yuanshi.YSBaseNoMapActivity;

// SKELETON: filled by the guide slice (issue 4)
public class RecordMainActivity extends YSBaseNoMapActivity {
	@Override
	protected void initActionBar() {
	}
}
