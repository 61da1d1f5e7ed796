/*
 * Stand-in for the WeChat open SDK. The API asks the PackageManager about the WeChat app
 * (com.tencent.mm) and hands each request to it by an Intent.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class WXAPIFactory {
	static final String WECHAT_PACKAGE = "com.tencent.mm";

	public static IWXAPI createWXAPI(final Context context, final String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				// Registers nothing and ignores id, only reporting whether WeChat is installed;
				// the SDK's registerApp registers the app id with WeChat.
				return isWXAppInstalled();
			}

			@Override
			public boolean isWXAppInstalled() {
				return getWXAppSupportAPI() > 0;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return isWXAppInstalled();
			}

			@Override
			public int getWXAppSupportAPI() {
				try {
					return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					return 0;
				}
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				if (!isWXAppInstalled()) {
					return false;
				}
				WXMediaMessage message = req.message;
				Intent intent = new Intent(Intent.ACTION_SEND).setPackage(WECHAT_PACKAGE)
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("appId", appId).putExtra("transaction", req.transaction).putExtra("scene", req.scene)
						.putExtra("type", message.mediaObject.getClass().getSimpleName())
						.putExtra("title", message.title).putExtra("description", message.description)
						.putExtra("thumbData", message.thumbData).putExtra("content", message.mediaObject.toString());
				context.startActivity(intent.setType("text/plain"));
				return true;
			}
		};
	}
}
