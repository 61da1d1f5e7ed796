/*
 * A bind screen that finishes through the standard success path once binding succeeds.
 */
package com.tc.weibo;

/**
 * The bind screen the app starts for result: success returns RESULT_OK, failure RESULT_CANCELED.
 */
public class WeiboBindActivity extends BindActivity {
	@Override
	protected void onBindSuccess() {
		doNormalSuccess();
	}
}
