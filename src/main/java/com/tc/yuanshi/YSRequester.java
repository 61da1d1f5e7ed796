/*
 * Base for calls to the guide service. init fixes the url from the method name and seeds the
 * parameter map with the guide app id; subclasses add their own parameters, and requestGet or
 * requestPost signs the map and hands it to YSApplication. Signing drops any earlier m and t,
 * computes an MD5 over the server time and the sorted key=value pairs, then adds both back, so one
 * requester can be reused with a fresh signature each time. isStatusOK reads the reply object
 * named after method.
 */
package com.tc.yuanshi;

import android.content.Context;
import android.util.Log;

import com.tc.yuanshi.record.RecordUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class YSRequester {
	private final static String TAG = YSRequester.class.getSimpleName();
	/**
	 * Kept between calls: a value put for one request is sent again with later ones unless
	 * removed.
	 */
	public final Map<String, Object> parameters = new HashMap<String, Object>();
	public YSApplication ysApplication;
	public Context context;
	public String url;
	public String method;

	public static final String HOME_URL = "https://guide-service.example";
	public static final String REST_URL = HOME_URL + "/restsvcs/";
	public static final String YS_URL = HOME_URL + "/yuanshisvcs/";

	/**
	 * Must run before any request, since url and the guideapp parameter are set only here.
	 */
	public void init(YSApplication ysApplication, Context context,
			String method) {
		this.ysApplication = ysApplication;
		this.context = context;
		this.method = method;
		url = YSRequester.YS_URL + method;
		parameters.put(GUIDEAPP_PARAM, ysApplication.guide_app);
	}

	public static final String SETPOISTATUS_METHOD = "setpoistatus";
	public static final String POIQUOTA_METHOD = "poiquota";

	public HttpEntity requestGet() {
		putRequestParameters();
		return ysApplication.clientGet(url, parameters);
	}

	public static final String M_PARAM = "m";
	public static final String T_PARAM = "t";

	// Signs the request with the server time and an MD5 over the parameters
	private void putRequestParameters() {
		String t = RecordUtil.getServerTime();
		// Old m and t are removed before hashing so a previous signature and time never enter the
		// new digest.
		if (parameters.containsKey(M_PARAM))
			parameters.remove(M_PARAM);
		if (parameters.containsKey(T_PARAM))
			parameters.remove(T_PARAM);
		String m = getMd5(t, parameters);
		parameters.put(M_PARAM, m);
		parameters.put(T_PARAM, t);
	}

	public HttpEntity requestPost() {
		putRequestParameters();
		return ysApplication.clientPost(url, parameters);
	}

	/**
	 * True when the answer's object named after the method has status "OK".
	 */
	protected boolean isStatusOK(HttpEntity en) {
		try {
			// A null entity or a reply without the method object yields false; getJSONObject
			// throws on a missing key, and that error is logged. The entity's content is read
			// here.
			return null != en && new JSONObject(EntityUtils.toString(en, "UTF-8")).getJSONObject(method).optString("status").equals("OK");
		} catch (JSONException e) {
			Log.e(TAG, method, e);
		} catch (IOException e) {
			Log.e(TAG, method, e);
		}
		return false;
	}

	public final static String MAX_PARAM = "max";
	public static final String INCR_PARAM = "incr";
	public static final String GUIDEAPP_PARAM = "guideapp";
	public static final String EMAIL_PARAM = "email";
	public static final String TIMELINE_PARAM = "timeline";
	public static final String SORT_PARAM = "sort";
	public static final String POIID_PARAM = "poiid";
	public static final String POINTTYPE_PARAM = "pointtype";
	public static final String POITYPE_PARAM = "poitype";
	public static final String KEY_PARAM = "key";
	public static final String ISSUE_PARAM = "issue";
	public static final String IDS_PARAM = "ids";
	public static final String OFFSET_PARAM = "offset";
	public static final String CGID_PARAM = "cgid";

	/**
	 * Sorting the key=value strings makes the digest independent of HashMap order; for guideapp=x
	 * and ids=a the joined text is "guideapp=x&ids=a", then wrapped in the time and a fixed prefix
	 * and suffix. A null value appears as "null".
	 */
	public String getMd5(String t, Map<String, Object> para) {
		List<String> params = new ArrayList<String>();
		for (Map.Entry<String, Object> entry : para.entrySet()) {
			params.add(entry.getKey() + "=" + entry.getValue());
		}
		Collections.sort(params);
		StringBuffer sb = new StringBuffer();
		final int size = params.size();
		for (int i = 0; i < size; i++) {
			sb.append(params.get(i));
			if (i != size - 1) {
				sb.append("&");
			}
		}
		return toMd5(t + "SIGN_PREFIX_PLACEHOLDER" + sb.toString()
				+ "SIGN_SUFFIX_PLACEHOLDER");
	}

	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// Each byte becomes two lowercase hex digits, high nibble first; masking before the
			// shift keeps the index in 0 to 15 for negative bytes, so -1 gives "ff".
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0x0f]);
		}
		return sb.toString();
	}

	public String toMd5(String string) {
		return toMd5(string.getBytes());
	}

	public String toMd5(byte[] bytes) {
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");

			algorithm.update(bytes);
			byte messageDigest[] = algorithm.digest();

			return toHexString(messageDigest);
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "toMd5", e);
		}
		// An empty string is returned if MD5 is unavailable, so the signature is then empty.
		return "";
	}

}
