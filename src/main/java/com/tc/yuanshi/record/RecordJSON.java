/*
 * Asks the server for its current time with one synchronous HTTPS GET and returns the JSON reply's
 * "time" value as a string, or null when the request or its parsing fails.
 */
package com.tc.yuanshi.record;

import android.util.Log;

import com.tc.TCUtil;
import com.tc.net.NetUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordJSON {
	private static final String TAG = RecordJSON.class.getSimpleName();
	private static final String TIME_URL = "https://api.travelguide.example/commentsvcs/time";

	/**
	 * The server time in seconds, or null on failure.
	 */
	public static String getCurTime() {
		try {
			// The call blocks until the reply arrives, so the caller waits on the network.
			HttpResponse response = NetUtil.getHttpClient(true).execute(new HttpGet(TIME_URL));
			// Any status other than 200 falls through to the null return, just like an I/O or
			// parse failure.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				// The body is read into a string and parsed as a JSON object; a reply that is not
				// an object, or that lacks "time", throws JSONException and yields null.
				return new JSONObject(TCUtil.inputStream2String(response.getEntity().getContent())).getString("time");
			}
		} catch (IOException e) {
			Log.e(TAG, "getCurTime", e);
		} catch (JSONException e) {
			Log.e(TAG, "getCurTime", e);
		}
		return null;
	}
}
