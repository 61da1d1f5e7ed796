/*
 * Manages the Tencent weibo binding through static preferences opened by createInstance. Sign-in
 * uses the token flow: the fragment of the redirect URL carries access_token, expires_in and
 * openid, and setAuthorizeCode stores them with an absolute expiry. upload sends the token, the
 * openid and the app key with the text and image, then reports the result to a WeiboStatusListener
 * as BindActivity codes.
 */
package com.tc.weibo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.tc.net.NetUtil;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The Tencent weibo account: OAuth2 sign-in whose redirect carries the token itself, the token kept
 * in SharedPreferences, and posting a text with an image. createInstance must run before the rest.
 */
public class TencentWeibo {
	private static final String TAG = TencentWeibo.class.getSimpleName();

	private static final String APP_KEY = "YOUR_TENCENT_APP_KEY";
	private static final String REDIRECT_URL = "https://guide-service.example/weibo/tencent";
	private static final String AUTHORIZE_URL = "https://open.t.qq.com/cgi-bin/oauth2/authorize";
	private static final String ADD_PIC_URL = "https://open.t.qq.com/api/t/add_pic";

	private static final String TOKEN = "token";
	private static final String EXPIRES = "expires";
	/**
	 * openid is stored beside the token because every upload sends it.
	 */
	private static final String OPENID = "openid";

	private static SharedPreferences preferences;

	public static void createInstance(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences("tencent_weibo", Context.MODE_PRIVATE);
	}

	public static String getQuickAccessTokenUrl() {
		// response_type=token makes the server put the token directly in the redirect, with no
		// code exchange.
		return AUTHORIZE_URL + "?client_id=" + APP_KEY + "&response_type=token&redirect_uri=" + Uri.encode(REDIRECT_URL);
	}

	public static boolean isRedirectUrl(String url) {
		return url != null && url.startsWith(REDIRECT_URL);
	}

	/**
	 * Stores the token that the redirect url carries after its "#" in the background; the listener
	 * hears SUCCESS or FAILED on the main thread.
	 */
	public static void setAuthorizeCode(Activity activity, String url, final WeiboStatusListener listener) {
		// The fragment is parsed again as a query on REDIRECT_URL so that getQueryParameter can
		// read its pairs. A fragment access_token=abc&expires_in=600 gives token abc and 600. A
		// URL without a fragment makes the query the text "null", which carries no token.
		final Uri values = Uri.parse(REDIRECT_URL + "?" + Uri.parse(url).getEncodedFragment());
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				String token = values.getQueryParameter("access_token");
				String expiresIn = values.getQueryParameter("expires_in");
				// expires_in is required because it is parsed below.
				if (token == null || token.length() == 0 || expiresIn == null) {
					return false;
				}
				// commit's result decides SUCCESS; the expiry is now plus expires_in seconds, so
				// 600 gives now + 600000 ms.
				return preferences.edit().putString(TOKEN, token).putString(OPENID, values.getQueryParameter("openid"))
						.putLong(EXPIRES, System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000).commit();
			}

			@Override
			protected void onPostExecute(Boolean result) {
				listener.onWeiboStatus(result ? BindActivity.SUCCESS : BindActivity.FAILED, null);
			}
		}.execute();
	}

	public static boolean isBound() {
		// Bound only while a token exists and the stored expiry is later than now.
		return preferences.getString(TOKEN, null) != null
				&& preferences.getLong(EXPIRES, 0) > System.currentTimeMillis();
	}

	public static void unbind() {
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
				// Fields are sent as multipart text parts alongside the image file.
				builder.addTextBody("oauth_consumer_key", APP_KEY);
				builder.addTextBody("access_token", preferences.getString(TOKEN, ""));
				builder.addTextBody("openid", preferences.getString(OPENID, ""));
				builder.addTextBody("content", text, ContentType.create("text/plain", "UTF-8"));
				builder.addBinaryBody("pic", new File(imagePath));
				HttpPost httpPost = new HttpPost(ADD_PIC_URL);
				httpPost.setEntity(builder.build());
				try {
					HttpResponse response = NetUtil.getHttpClient(true).execute(httpPost);
					String body = EntityUtils.toString(response.getEntity(), "UTF-8");
					Log.i(TAG, "add_pic " + response.getStatusLine() + " " + body);
					// Success needs HTTP 200 and ret 0 in the body; a missing ret reads as -1 and
					// counts as failure.
					return response.getStatusLine().getStatusCode() == HttpStatus.SC_OK && new JSONObject(body).optInt("ret", -1) == 0;
				} catch (Exception e) {
					// Any exception, including a body that isn't JSON, reports FAILED.
					Log.e(TAG, "upload", e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				listener.onWeiboStatus(result ? BindActivity.SUCCESS : BindActivity.FAILED, null);
			}
		}.execute();
	}
}
