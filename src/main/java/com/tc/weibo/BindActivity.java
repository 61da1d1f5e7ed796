/*
 * Abstract base for screens that link a Sina or Tencent weibo account, chosen by the BIND_TYPE
 * extra "SINA" or "TENCENT". onCreate clears cookies, sets up the WebView and starts
 * authorization: Sina uses SSO when its client is installed and the web authorize page otherwise,
 * while Tencent always uses a web page. The WebViewClient watches each page start for the
 * provider's redirect URL, stops loading, shows the progress dialog and passes that URL to
 * setAuthorizeCode. The shared listener then hides the dialog and calls the subclass's
 * onBindSuccess on SUCCESS, or doNormalFailed on FAILED. Analytics sessions follow onStart and
 * onStop.
 */
package com.tc.weibo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.tc.TCFlurryAgent;
import com.tc.ys.sanya.R;
import com.weibo.sdk.android.sso.SsoHandler;

abstract class BindActivity extends Activity {

	/**
	 * Status codes that WeiboStatusListener receives; any other value only closes the progress
	 * dialog.
	 */
	public static final int SUCCESS = 0;

	public static final String BIND_TYPE = "BIND_TYPE";

	public static final int FAILED = 1;

	private WebView webView;

	private ProgressDialog progressDialog;

	/**
	 * Set only on the Sina SSO path; onActivityResult forwards results to it.
	 */
	private SsoHandler ssoHandler;

	/**
	 * Provider display name inserted into the success and failure toasts.
	 */
	private String weiboName;

	private WeiboStatusListener bindWeiboStatusListener;

	@Override
	protected void onStart() {
		super.onStart();
		TCFlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	@Override
	protected void onStop() {
		super.onStop();
		TCFlurryAgent.onEndSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_activity);
		progressDialog = new ProgressDialog(this);
		// Not cancelable, so it closes only when the listener reports a status.
		progressDialog.setCancelable(false);

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		// Removes all cookies so that web authorization does not start with an earlier session's
		// login.
		cookieManager.removeAllCookie();

		webView = (WebView) findViewById(R.id.bind_webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSaveFormData(false);
		webSettings.setSavePassword(false);

		if ("SINA".equals(getIntent().getStringExtra(BIND_TYPE))) {
			weiboName = getString(R.string.sina_weibo);
		} else if ("TENCENT".equals(getIntent().getStringExtra(
				BIND_TYPE))) {
			weiboName = getString(R.string.tencent_weibo);
		}

		bindWeiboStatusListener = new WeiboStatusListener() {

			@Override
			public void onWeiboStatus(int status, Object object) {
				setProgressDialog(false);
				switch (status) {
				case SUCCESS:
					onBindSuccess();
					break;
				case FAILED:
					doNormalFailed();
					break;
				default:
					break;
				}
			}
		};

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if ("SINA".equals(getIntent().getStringExtra(
						BIND_TYPE))) {
					if (SinaWeibo.isRedirectUrl(url)) {
						setProgressDialog(true);
						SinaWeibo.setAuthorizeCode(BindActivity.this, url,
								bindWeiboStatusListener);
						// Stops the WebView from loading the redirect page itself. The return also
						// skips the default onPageStarted handling.
						webView.stopLoading();
						return;
					}
				} else if ("TENCENT".equals(getIntent()
						.getStringExtra(BIND_TYPE))) {
					if (TencentWeibo.isRedirectUrl(url)) {
						setProgressDialog(true);
						TencentWeibo.setAuthorizeCode(BindActivity.this, url,
								bindWeiboStatusListener);
						webView.stopLoading();
						return;
					}
				}
				super.onPageStarted(view, url, favicon);
			}
		});

		if ("SINA".equals(getIntent().getStringExtra(BIND_TYPE))) {
			if (SinaWeibo.isSinaClientInstalled(getApplicationContext())) {
				ssoHandler = SinaWeibo.doSSO(this, bindWeiboStatusListener);
			} else {
				webView.loadUrl(SinaWeibo.getAuthorizeUrl());
			}
		} else if ("TENCENT".equals(getIntent().getStringExtra(
				BIND_TYPE))) {
			webView.loadUrl(TencentWeibo.getQuickAccessTokenUrl());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the SSO flow's result would never reach
		// bindWeiboStatusListener.
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	protected void setProgressDialog(boolean showOrClose) {
		if (showOrClose) {
			progressDialog.show();
		} else {
			progressDialog.dismiss();
		}
	}

	private void showToast(boolean isSuccess) {
		if (isSuccess) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.bind_success, weiboName),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(),
					getString(R.string.bind_failed, weiboName),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Helpers a subclass can call once binding is done: each sets the activity result, shows the
	 * matching toast and finishes.
	 */
	protected void doNormalSuccess() {
		setResult(RESULT_OK);
		showToast(true);
		finish();
	}

	protected void doNormalFailed() {
		setResult(RESULT_CANCELED);
		showToast(false);
		finish();
	}

	protected abstract void onBindSuccess();

}
