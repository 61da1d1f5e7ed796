/*
 * Asks the poiquota service about a list of ids and collects the returned pois in poi_map. request
 * lowercases and URL-encodes the ids into the inherited parameter map, posts it through the signed
 * requestPost of YSRequester, and reads the reply's POIQUOTA_METHOD object. init must run first so
 * that url and the guideapp parameter are set.
 */
package com.tc.yuanshi;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YSPoiQuota extends YSRequester {
	private final static String TAG = "poiquota";
	/**
	 * Keyed by poitype, a colon and poiid; entries build up across calls, and a repeated key
	 * replaces the earlier poi.
	 */
	public final Map<String, YSPoi> poi_map = new HashMap<String, YSPoi>();

	public boolean request(String ids) {
		boolean success = false;
		try {
			ids = ids.toLowerCase();
			parameters.put(IDS_PARAM, URLEncoder.encode(ids));
			HttpEntity en = request();
			if (null != en) {
				JSONObject poi_json = new JSONObject(EntityUtils.toString(en,
						"UTF-8")).optJSONObject(POIQUOTA_METHOD);
				// Success depends only on status "OK"; an OK reply without pois returns true and
				// adds nothing.
				if (null != poi_json && poi_json.optString("status").equals("OK")) {
					success = true;
					JSONArray pois_json = poi_json.optJSONArray("pois");
					if (null != pois_json) {
						for (int index = 0; index < pois_json.length(); index++) {
							JSONObject json = pois_json.optJSONObject(index);
							YSPoi p = new YSPoi(json);
							poi_map.put(p.poitype + ":" + p.poiid, p);
						}
					}
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "request", e);
		} catch (ParseException e) {
			Log.e(TAG, "request", e);
		} catch (IOException e) {
			Log.e(TAG, "request", e);
		}
		return success;
	}

	public void init(YSApplication ysApplication, Context context,
			String method) {
		super.init(ysApplication, context, method);
	}

	public HttpEntity request() {
		return super.requestPost();
	}
}
