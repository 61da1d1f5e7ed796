/*
 * Manages the Sina weibo binding through static state: createInstance opens the preferences that
 * every other method reads. Sign-in takes one of two paths. A web page's redirect URL yields an
 * authorization code, which is exchanged for a token, or SsoHandler gets one from the Sina client.
 * Either path stores the token with an absolute expiry time, which isBound checks. upload posts a
 * status with an image using that token; the network calls run on AsyncTasks through requestJSON
 * and report to a WeiboStatusListener with BindActivity codes.
 */
package com.tc.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.tc.net.NetUtil;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The Sina weibo account: OAuth2 sign-in (an authorization code from the web page, or a token from
 * the Sina client's SSO), the token kept in SharedPreferences, and posting a text with an image.
 * createInstance must run before the rest.
 */
public class SinaWeibo {
	private static final String TAG = SinaWeibo.class.getSimpleName();

	private static final String APP_KEY = "YOUR_SINA_APP_KEY";
	private static final String APP_SECRET = "YOUR_SINA_APP_SECRET";
	private static final String REDIRECT_URL = "https://guide-service.example/weibo/sina";
	private static final String AUTHORIZE_URL = "https://api.weibo.com/oauth2/authorize";
	private static final String ACCESS_TOKEN_URL = "https://api.weibo.com/oauth2/access_token";
	private static final String UPLOAD_URL = "https://upload.api.weibo.com/2/statuses/upload.json";
	/**
	 * Looked up to tell whether SSO can be offered.
	 */
	private static final String SINA_CLIENT_PACKAGE = "com.sina.weibo";

	/**
	 * Preference keys for the token and for its expiry in epoch milliseconds.
	 */
	private static final String TOKEN = "token";
	private static final String EXPIRES = "expires";

	/**
	 * null until createInstance runs, and every token method dereferences it.
	 */
	private static SharedPreferences preferences;

	public static void createInstance(Context context) {
		// The application context keeps the preferences independent of any one Activity's
		// lifetime.
		preferences = context.getApplicationContext().getSharedPreferences("sina_weibo", Context.MODE_PRIVATE);
	}

	public static String getAuthorizeUrl() {
		// Asks for a code with response_type=code; the encoded redirect URI must match the one
		// sent in the exchange.
		return AUTHORIZE_URL + "?client_id=" + APP_KEY + "&response_type=code&display=mobile&redirect_uri="
				+ Uri.encode(REDIRECT_URL);
	}

	public static boolean isRedirectUrl(String url) {
		// A prefix test, so a redirect carrying a query string after REDIRECT_URL still matches.
		return url != null && url.startsWith(REDIRECT_URL);
	}

	/**
	 * Trades the code of the redirect url for a token in the background; the listener hears
	 * SUCCESS or FAILED on the main thread.
	 */
	public static void setAuthorizeCode(Activity activity, String url, final WeiboStatusListener listener) {
		// Parsed on the calling thread; a redirect without a code gives null and then a FAILED
		// result.
		final String code = Uri.parse(url).getQueryParameter("code");
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				if (code == null) {
					return false;
				}
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("client_id", APP_KEY));
				pairs.add(new BasicNameValuePair("client_secret", APP_SECRET));
				pairs.add(new BasicNameValuePair("grant_type", "authorization_code"));
				pairs.add(new BasicNameValuePair("code", code));
				pairs.add(new BasicNameValuePair("redirect_uri", REDIRECT_URL));
				HttpPost httpPost = new HttpPost(ACCESS_TOKEN_URL);
				try {
					// UTF-8 is always supported, so this catch is not expected to run.
					httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "setAuthorizeCode", e);
				}
				JSONObject json = requestJSON(httpPost);
				// expires_in is in seconds; when it is missing it reads as 0, the token is saved
				// already expired, and isBound stays false.
				return json != null && saveToken(json.optString("access_token"), json.optLong("expires_in"));
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Runs on the main thread.
				listener.onWeiboStatus(result ? BindActivity.SUCCESS : BindActivity.FAILED, null);
			}
		}.execute();
	}

	public static boolean isSinaClientInstalled(Context context) {
		try {
			// Throws when the package isn't installed, which leads to the false branch.
			context.getPackageManager().getPackageInfo(SINA_CLIENT_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Signs in through the Sina client; its answer comes back through the returned handler's
	 * authorizeCallBack.
	 */
	public static SsoHandler doSSO(Activity activity, final WeiboStatusListener listener) {
		// The handler is returned so the Activity can keep it until the result arrives.
		SsoHandler ssoHandler = new SsoHandler(activity, APP_KEY);
		SsoHandler.AuthListener authListener = new SsoHandler.AuthListener() {
			@Override
			public void onComplete(Bundle values) {
				// expires_in arrives as a string; when it is absent it defaults to "0", which
				// gives an already expired token.
				boolean saved = saveToken(values.getString("access_token"), Long.parseLong(values.getString("expires_in", "0")));
				listener.onWeiboStatus(saved ? BindActivity.SUCCESS : BindActivity.FAILED, null);
			}

			@Override
			public void onError(String error) {
				listener.onWeiboStatus(BindActivity.FAILED, error);
			}
		};
		// When authorize returns false, it is reported through the same error path as a failed
		// sign-in.
		if (!ssoHandler.authorize(authListener)) {
			authListener.onError("no client");
		}
		return ssoHandler;
	}

	private static boolean saveToken(String token, long expiresIn) {
		// Empty or missing tokens are rejected, so a failed exchange can't mark the account bound.
		if (token == null || token.length() == 0) {
			return false;
		}
		// The expiry is stored as an absolute time: expires_in 3600 saved at time T gives T +
		// 3600000 ms. commit's result is returned, so a failed write counts as failure.
		return preferences.edit().putString(TOKEN, token)
				.putLong(EXPIRES, System.currentTimeMillis() + expiresIn * 1000).commit();
	}

	public static boolean isBound() {
		// Bound means a token exists and its expiry is still in the future.
		return preferences.getString(TOKEN, null) != null
				&& preferences.getLong(EXPIRES, 0) > System.currentTimeMillis();
	}

	public static void unbind() {
		// Clears the token and its expiry together.
		preferences.edit().clear().commit();
	}

	/**
	 * Posts the text with the image in the background; the listener hears SUCCESS or FAILED on the
	 * main thread.
	 */
	public static void upload(final String text, final String imagePath, final WeiboStatusListener listener) {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(Charset.forName("UTF-8"));
				// With no saved token, an empty access_token is sent.
				builder.addTextBody("access_token", preferences.getString(TOKEN, ""));
				builder.addTextBody("status", text, ContentType.create("text/plain", "UTF-8"));
				// Sent as a file part, so imagePath must name a readable file.
				builder.addBinaryBody("pic", new File(imagePath));
				HttpPost httpPost = new HttpPost(UPLOAD_URL);
				httpPost.setEntity(builder.build());
				JSONObject json = requestJSON(httpPost);
				// Success means a 200 answer whose JSON carries an id.
				return json != null && json.has("id");
			}

			@Override
			protected void onPostExecute(Boolean result) {
				listener.onWeiboStatus(result ? BindActivity.SUCCESS : BindActivity.FAILED, null);
			}
		}.execute();
	}

	/** The JSON answer of a request answered 200, else null. */
	private static JSONObject requestJSON(HttpPost httpPost) {
		try {
			// A new client for each request; true is passed because these URLs are https.
			HttpResponse response = NetUtil.getHttpClient(true).execute(httpPost);
			// The body is read before the status check so that failure bodies can be logged.
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return new JSONObject(body);
			}
			Log.i(TAG, httpPost.getURI() + " " + response.getStatusLine() + " " + body);
		} catch (Exception e) {
			// Catches every exception, including JSON parse errors, so callers only ever see null.
			Log.e(TAG, "requestJSON " + httpPost.getURI(), e);
		}
		return null;
	}
}
