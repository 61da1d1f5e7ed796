/*
 * Stand-in for the Sina weibo SDK's single sign-on: the Sina client (another app, com.sina.weibo)
 * signs the user in. authorize starts the client's sign-in screen for result; authorizeCallBack
 * reads the token from the Intent the client returns.
 */
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

public class SsoHandler {
	public static final int REQUEST_CODE = 1000;

	public interface AuthListener {
		/** values holds access_token and expires_in (seconds). */
		void onComplete(Bundle values);

		void onError(String error);
	}

	private Activity activity;
	private String appKey;
	private AuthListener listener;

	public SsoHandler(Activity activity, String appKey) {
		this.activity = activity;
		this.appKey = appKey;
	}

	public boolean authorize(AuthListener listener) {
		this.listener = listener;
		Intent intent = new Intent("com.weibo.sdk.android.sso.AUTHORIZE").setPackage("com.sina.weibo").putExtra("appKey", appKey);
		try {
			activity.startActivityForResult(intent, REQUEST_CODE);
			return true;
		} catch (ActivityNotFoundException e) {
			// Without the Sina client this stub just returns false, where the SDK falls back to
			// its web sign-in dialog.
			return false;
		}
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || listener == null) {
			return;
		}
		if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("access_token") != null) {
			listener.onComplete(data.getExtras());
		} else {
			listener.onError(data == null ? "canceled" : data.getStringExtra("error"));
		}
	}
}
