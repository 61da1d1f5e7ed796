package com.tc.weibo;

// SKELETON: filled by the more slice (issue 6)
public class WeiboBindActivity extends BindActivity {
	@Override
	protected void onBindSuccess() {
		doNormalSuccess();
	}
}
