/*
 * Shows the page named by the "url" intent extra in a WebView with JavaScript on. A value without
 * a scheme is treated as a local file path. The page is loaded again on every resume through a
 * posted Runnable. A progress indicator appears only for non-file pages, and back steps through
 * the WebView history before leaving the screen.
 */
package com.tc.yuanshi.activity;

import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.tc.ys.sanya.R;
import com.tc.yuanshi.MyWebViewClient;
import com.tc.yuanshi.YSBaseActivity;

public class HtmlActivity extends YSBaseActivity {

	private static final String TAG = HtmlActivity.class.getSimpleName();
	public static final String KEY_URL = "url";

	private WebView webView;
	private MyWebViewClient myWebViewClient;
	private String url;

	@Override
	protected void initActionBar() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		url = getIntent().getStringExtra(KEY_URL);
		if(!url.contains("://"))
			url = toFileScheme(url);
		
		setContentView(R.layout.html_activity);

		webView = (WebView) findViewById(R.id.webview);

		webView.getSettings().setJavaScriptEnabled(true);

		if (myWebViewClient == null)
			myWebViewClient = new MyWebViewClient(this);
		webView.setWebViewClient(myWebViewClient);
		webView.setWebChromeClient(chromeClient);
	}

	final WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Local files load quickly and show no progress. backPressed stops the indicator from
			// reappearing while the screen is closing; below 50 percent it is shown, at 50 or
			// above it is dismissed.
			if (!url.startsWith("file://") && !backPressed) {
				if (newProgress < 50)
					showProgress();
				else
					dismissProgress();
			}
		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// Posting on each resume reloads the URL every time the screen returns to the foreground.
		handler.post(r);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Removes a load that is still pending, so it does not run while the screen is paused.
		handler.removeCallbacks(r);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		handler.removeCallbacks(r);
	}

	final private Runnable r = new Runnable() {
		@Override
		public void run() {
			webView.loadUrl(url);
		}
	};

	final private Handler handler = new Handler();

	boolean backPressed;

	/**
	 * Steps back through the WebView history first, and leaves the screen only when there is no
	 * earlier page.
	 */
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack(); // goBack()表示返回WebView的上一页面
		} else {
			backPressed = true;
			super.onBackPressed();
		}
	}

	public String toFileScheme(String path) {
		StringBuilder sb = new StringBuilder();
		sb.append("file://").append(path);

		return sb.toString();
	}

}
