package com.tc.weibo;

import android.app.Activity;
import android.content.Context;

import com.weibo.sdk.android.sso.SsoHandler;

// SKELETON: filled by the more slice (issue 6)
public class SinaWeibo {
	public static void createInstance(Context context) {
	}

	public static boolean isRedirectUrl(String url) {
		return false;
	}

	public static void setAuthorizeCode(Activity activity, String url, WeiboStatusListener listener) {
	}

	public static String getAuthorizeUrl() {
		return null;
	}

	public static String getQuickAccessTokenUrl() {
		return null;
	}

	public static boolean isSinaClientInstalled(Context context) {
		return false;
	}

	public static SsoHandler doSSO(Activity activity, WeiboStatusListener listener) {
		return null;
	}
}
