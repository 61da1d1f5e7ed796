package com.tc.yuanshi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * image://<path> opens the image with the system viewer; every other link loads in the page.
 */
public class MyWebViewClient extends WebViewClient {
	private final Activity activity;

	public MyWebViewClient(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url.startsWith("image://")) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(url.substring("image://".length()))), "image/*");
			activity.startActivity(intent);
		} else {
			view.loadUrl(url);
		}
		// Always true, because both branches handle the URL here.
		return true;
	}
}
