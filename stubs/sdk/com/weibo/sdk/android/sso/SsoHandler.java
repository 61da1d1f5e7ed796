package com.weibo.sdk.android.sso;

import android.content.Intent;

// SKELETON: filled by the more slice (issue 6)
public class SsoHandler {
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
