package com.tc.yuanshi;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds or removes one favourite of a POI on the server.
 */
public class YSSetPoiStatus extends YSRequester {
	private final static String TAG = SETPOISTATUS_METHOD;

	public boolean request(String poitype, int poiid, boolean increase) {
		parameters.put(POITYPE_PARAM, poitype.toLowerCase());
		parameters.put(POIID_PARAM, poiid);
		parameters.put(INCR_PARAM, increase ? 1 : 0);
		return isOK(requestPost(), method);
	}

	/** True when the entity's object under key has status "OK". */
	static boolean isOK(HttpEntity en, String key) {
		try {
			return null != en && new JSONObject(EntityUtils.toString(en, "UTF-8")).getJSONObject(key).optString("status").equals("OK");
		} catch (JSONException e) {
			Log.e(TAG, "request", e);
		} catch (IOException e) {
			Log.e(TAG, "request", e);
		}
		return false;
	}
}
