/*
 * Application object that loads lookup tables from string-array resources at start-up, and gives
 * the app its HTTP GET and POST helpers and its storage paths. Both request helpers build an
 * Apache request and share execute, which returns the response entity only for status 200 and null
 * otherwise. indexOsmMap scans the data root to fill osm_map and must run again after the city
 * folders change. The public maps are filled once in onCreate and read by other components.
 */
package com.tc.yuanshi;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.tc.TCUtil;
import com.tc.net.NetUtil;
import com.tc.weibo.WeiXin;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.record.RecordUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class YSApplication extends Application {
	private static final String TAG = YSApplication.class.getSimpleName();

	/**
	 * These tables are filled in onCreate from resource strings of the form "key:value".
	 */
	public final HashMap<String, String> traffic_name_type_map = new HashMap<String, String>();
	public final HashMap<String, String> ys_type_name_map = new HashMap<String, String>();
	public final HashMap<Integer, String> ys_items_type_map = new HashMap<Integer, String>();
	public final HashMap<Integer, String> ys_sql_table_item_type_map = new HashMap<Integer, String>();
	public final HashMap<String, Integer> ys_items_type2_map = new HashMap<String, Integer>();
	/** Offline-map files found under each city folder, by city id. */
	public final HashMap<String, String[]> osm_map = new HashMap<String, String[]>();
	public String guide_app;
	public String app_name;
	/**
	 * Stays null if the package lookup fails.
	 */
	public String app_ver_name;
	/**
	 * Display density scale factor, read once at start-up.
	 */
	public float density;
	public WeiXin weiXin;

	@Override
	public void onCreate() {
		super.onCreate();
		guide_app = getString(R.string.guide_app);
		app_name = getString(R.string.app_name);
		try {
			app_ver_name = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "version", e);
		}
		density = getResources().getDisplayMetrics().density;
		putPairs(R.array.traffic_name_type_array, traffic_name_type_map);
		putPairs(R.array.ys_type_name_array, ys_type_name_map);
		for (String pair : getResources().getStringArray(R.array.ys_items_type_array)) {
			// Splits on ":" and parses the key as an integer; an entry without ":" or with a
			// non-numeric key throws during start-up.
			ys_items_type_map.put(Integer.valueOf(pair.split(":")[0]), pair.split(":")[1]);
		}
		// Type ids 1 to 8 map both ways: id to type name, and lowercased name back to id.
		for (int type_id = 1; type_id <= 8; type_id++) {
			String type = RecordUtil.poiTypeId2PoiType(type_id);
			ys_sql_table_item_type_map.put(type_id, type);
			ys_items_type2_map.put(type.toLowerCase(), type_id);
		}
		weiXin = new WeiXin(this);
	}

	/** Each entry is "key:value". */
	private void putPairs(int arrayId, Map<String, String> map) {
		for (String pair : getResources().getStringArray(arrayId)) {
			// Only the first two ':' pieces are kept, so "a:b:c" maps a to b. For a duplicate key,
			// the later entry wins.
			map.put(pair.split(":")[0], pair.split(":")[1]);
		}
	}

	/**
	 * GET with the parameters as query; the entity, or null on failure.
	 */
	public HttpEntity clientGet(String url, Map<String, Object> parameters) {
		StringBuilder sb = new StringBuilder(url);
		try {
			for (Map.Entry<String, Object> entry : parameters.entrySet()) {
				// The first parameter adds "?" and later ones "&", so a url that already has a
				// query continues it. Only values are encoded; keys go in raw. Example: base /w
				// with code "a b" becomes /w?code=a+b.
				sb.append(sb.indexOf("?") < 0 ? "?" : "&").append(entry.getKey()).append("=")
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 always exists, so this only logs.
			Log.e(TAG, "clientGet", e);
		}
		return execute(new HttpGet(sb.toString()));
	}

	/**
	 * POST with the parameters as a form; the entity, or null on failure.
	 */
	public HttpEntity clientPost(String url, Map<String, Object> parameters) {
		HttpPost httpPost = new HttpPost(url);
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			// String.valueOf turns a null value into the text "null".
			pairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
		}
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "clientPost", e);
		}
		return execute(httpPost);
	}

	private HttpEntity execute(HttpUriRequest request) {
		try {
			HttpResponse response = NetUtil.getHttpClient(request.getURI().getScheme().equals("https")).execute(request);
			// Only 200 counts; any other status is logged and gives null, the same as a thrown
			// IOException.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				return response.getEntity();
			}
			Log.i(TAG, request.getURI() + " " + response.getStatusLine());
		} catch (IOException e) {
			Log.e(TAG, "execute " + request.getURI(), e);
		}
		return null;
	}

	public String getYSRootPath() {
		return YSUtil.YS_ROOT;
	}

	/**
	 * null when external storage isn't mounted.
	 */
	public String getTouchChinaRootPath() {
		// Checks the mounted state first so callers get null rather than an unusable path.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return TCUtil.getTCPath();
	}

	public String getDBPath(String city_id) {
		// Each city keeps its own database file in its folder under the data root, so city 10
		// gives <root>10/data.db.
		return getYSRootPath() + city_id + "/data.db";
	}

	/**
	 * Records the offline-map files (*.osm) found under each city folder.
	 */
	public void indexOsmMap() {
		// Cleared first so that cities whose folders were removed drop out.
		osm_map.clear();
		// listFiles is null when the root is missing, which leaves the map empty.
		File[] cities = new File(getYSRootPath()).listFiles();
		if (cities != null) {
			for (File city : cities) {
				// city.list returns null for plain files in the root, and the null check below
				// skips them.
				String[] maps = city.list(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.endsWith(".osm");
					}
				});
				if (maps != null && maps.length > 0) {
					// Keyed by folder name, and added only when at least one .osm file exists.
					osm_map.put(city.getName(), maps);
				}
			}
		}
	}
}
