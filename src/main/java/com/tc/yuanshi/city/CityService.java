/*
 * A bound download service whose downloadDataHashMap is filled once per service life by
 * initTCDownload. A background task saves the server's city list beside the local ones, parses the
 * newest, and asks the server for update sizes. The main thread then merges cities and provinces
 * and loads the default city's guides. Activities reach the service through CityServiceBinder. The
 * guides live in the static newDiscoverGuides, replaced as a whole on each load, and notifications
 * are pulled separately and shown once per id.
 */
package com.tc.yuanshi.city;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.tc.TCUtil;
import com.tc.download2.TCDownloadData2;
import com.tc.download2.TCDownloadService2;
import com.tc.net.ClientUtils;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.activity.CompanyActivity;
import com.tc.yuanshi.discover.NewDiscoverGuide;
import com.tc.yuanshi.discover.NewDiscoverGuideItem;
import com.tc.yuanshi.record.RecordUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds every city of the newest city list as CityData (in list order), runs their downloads and
 * keeps the default city's guides.
 */
public class CityService extends TCDownloadService2 {
	private static final String TAG = CityService.class.getSimpleName();
	private static final String CITY_LIST_URL = YSUtil.YS_SERVER + "citylist";
	private static final String UPDATE_SIZE_URL = YSUtil.YS_SERVER + "updatesize";
	private static final String NOTIFICATION_URL = YSUtil.YS_SERVER + "notification";
	/**
	 * Saved lists are named with this prefix and the list's time, which getNewestCityListPath
	 * parses as a number to pick the newest.
	 */
	private static final String CITY_LIST_PREFIX = "cityguidelist_";
	private static final String NOTIFICATION_PREFERENCES = "notification";

	/** Server time minus device time, in seconds. */
	public static int TD;
	/** The default city's guides. */
	public static ArrayList<NewDiscoverGuide> newDiscoverGuides = new ArrayList<NewDiscoverGuide>();
	/** Downloaded default cities whose unzip waits for the main screen. */
	public final ArrayList<String> wait4unzip = new ArrayList<String>();
	/** Province id to name, in list order. */
	public final LinkedHashMap<String, String> provinceLinkedHashMap = new LinkedHashMap<String, String>();

	private final IBinder binder = new CityServiceBinder();

	public class CityServiceBinder extends Binder {
		public CityService getCityService() {
			return CityService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// A LinkedHashMap, so iterating the cities follows the list's order.
		downloadDataHashMap = new LinkedHashMap<String, TCDownloadData2>();
		RecordUtil.setTD();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Reads the newest city list (the server's, else the local one) into downloadDataHashMap once,
	 * with the update sizes of the cities that have an update. ok when a list was read.
	 */
	@Override
	public void initTCDownload(final OnInitTCDownloadListener onInitTCDownloadListener) {
		// Once the map is filled it is not read again here; later callers get true at once without
		// a network request.
		if (!downloadDataHashMap.isEmpty()) {
			onInitTCDownloadListener.onInitTCDownload(true);
			return;
		}
		new AsyncTask<Void, Void, LinkedHashMap<String, TCDownloadData2>>() {
			// Filled in the background and copied into provinceLinkedHashMap only in onPostExecute
			// on the main thread, so the shared maps change on one thread.
			private final LinkedHashMap<String, String> provinces = new LinkedHashMap<String, String>();

			@Override
			protected LinkedHashMap<String, TCDownloadData2> doInBackground(Void... params) {
				// Runs first so that a newer server list, if fetched, is the one parsed below; on
				// failure the newest local file is parsed.
				fetchCityList();
				try {
					JSONObject list = new JSONObject(TCUtil.file2String(getNewestCityListPath()));
					JSONArray provincesJSON = list.getJSONArray("provinces");
					for (int i = 0; i < provincesJSON.length(); i++) {
						provinces.put(provincesJSON.getJSONObject(i).getString("id"), provincesJSON.getJSONObject(i).getString("name"));
					}
					LinkedHashMap<String, TCDownloadData2> cityDatas = new LinkedHashMap<String, TCDownloadData2>();
					ArrayList<String> firstProvinces = new ArrayList<String>();
					StringBuilder updates = new StringBuilder();
					JSONArray cities = list.getJSONArray("cities");
					for (int i = 0; i < cities.length(); i++) {
						JSONObject city = cities.getJSONObject(i);
						CityData cityData = new CityData(city.getString("initial"), city.getString("id"), city.getString("name"),
								city.getString("googleNames"), city.getString("weatherCode"), city.getString("yahooWeatherCode"),
								(float) city.getDouble("deltalng"), (float) city.getDouble("deltalat"), city.getBoolean("hasMap"),
								city.getBoolean("inChina"), city.getString("provinceId"), city.getInt("basic"), city.getLong("basicSize"),
								city.getInt("offlineMap"), city.getLong("offlineMapSize"), CityService.this);
						// True for the first city of each province in list order: provinces A, A,
						// B give true, false, true.
						cityData.isFirstInitial = !firstProvinces.contains(cityData.provinceId);
						firstProvinces.add(cityData.provinceId);
						if (cityData.rawHasUpdate()) {
							// Joins the update entries with commas so they wrap into one JSON
							// array below; two cities give "[x,y]".
							updates.append(updates.length() == 0 ? "" : ",").append(cityData.toUpdateJSON());
						}
						cityDatas.put(cityData.id, cityData);
					}
					if (updates.length() > 0) {
						// Asked only when some city has an update, so a list without updates makes
						// no second request.
						readUpdateSizes("[" + updates + "]", cityDatas);
					}
					return cityDatas;
				} catch (JSONException e) {
					Log.e(TAG, "city list", e);
					// Any missing or mistyped key fails the whole list, leaving both maps
					// untouched and telling the listener false.
					return null;
				}
			}

			@Override
			protected void onPostExecute(LinkedHashMap<String, TCDownloadData2> cityDatas) {
				if (cityDatas != null) {
					provinceLinkedHashMap.putAll(provinces);
					downloadDataHashMap.putAll(cityDatas);
					loadNewDiscoverGuides();
					// After the list, so the sample record gets the default city's name.
					RecordUtil.initRecordDB(CityService.this);
					RecordUtil.archiveRecords(CityService.this, CityService.this);
				}
				onInitTCDownloadListener.onInitTCDownload(cityDatas != null);
			}
		}.execute();
	}

	/**
	 * Saves the server's list as cityguidelist_<time> in the YS root, in place of the older ones.
	 * On failure the local list stays.
	 */
	private void fetchCityList() {
		InputStream inputStream = ClientUtils.clientGet(this, CITY_LIST_URL, new HashMap<String, Object>());
		if (inputStream != null) {
			String list = TCUtil.inputStream2String(inputStream);
			try {
				// The file name carries the server list's time, so an unchanged list maps to the
				// same path and is not written again.
				String path = YSUtil.YS_ROOT + CITY_LIST_PREFIX + new JSONObject(list).getLong("time");
				String oldPath = getNewestCityListPath();
				if (!path.equals(oldPath)) {
					TCUtil.inputStream2File(new ByteArrayInputStream(list.getBytes("UTF-8")), path);
					if (oldPath != null) {
						// The old file is deleted only after the new one has been written.
						TCUtil.deleteFile(oldPath);
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "fetchCityList", e);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "fetchCityList", e);
			}
		}
	}

	/** The local list with the greatest time, or null. */
	private String getNewestCityListPath() {
		// Stays null when the root cannot be listed or holds no saved list.
		String newest = null;
		long newestTime = -1;
		String[] files = new File(YSUtil.YS_ROOT).list();
		if (files != null) {
			for (String file : files) {
				if (file.startsWith(CITY_LIST_PREFIX)) {
					// Compares the numeric suffixes, not the names, so time 100 beats time 99.
					long time = Long.parseLong(file.substring(CITY_LIST_PREFIX.length()));
					if (time > newestTime) {
						newestTime = time;
						newest = YSUtil.YS_ROOT + file;
					}
				}
			}
		}
		return newest;
	}

	private void readUpdateSizes(String updateJSON, Map<String, TCDownloadData2> cityDatas) throws JSONException {
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("json", updateJSON);
		InputStream inputStream = ClientUtils.clientGet(this, UPDATE_SIZE_URL, parameters);
		if (inputStream != null) {
			JSONArray sizes = new JSONObject(TCUtil.inputStream2String(inputStream)).getJSONArray("sizes");
			for (int i = 0; i < sizes.length(); i++) {
				// Sizes for ids not in the list are skipped.
				CityData cityData = (CityData) cityDatas.get(sizes.getJSONObject(i).getString("id"));
				if (cityData != null) {
					cityData.updateSize = sizes.getJSONObject(i).getLong("size");
				}
			}
		}
	}

	/**
	 * Reads guides/guides.json of the default city into newDiscoverGuides.
	 */
	public void loadNewDiscoverGuides() {
		ArrayList<NewDiscoverGuide> guides = new ArrayList<NewDiscoverGuide>();
		String path = YSUtil.YS_ROOT + CityDownloadUtil.getDefaultCityId(this) + "/guides/guides.json";
		try {
			// Each guide needs id, title, uri and items, and each item needs id and typeId; text,
			// image and segmentId may be absent and become empty or 0.
			JSONArray guidesJSON = new JSONArray(TCUtil.file2String(path));
			for (int i = 0; i < guidesJSON.length(); i++) {
				JSONObject guideJSON = guidesJSON.getJSONObject(i);
				NewDiscoverGuide guide = new NewDiscoverGuide();
				guide.id = guideJSON.getString("id");
				guide.title = guideJSON.getString("title");
				guide.uri = guideJSON.getString("uri");
				JSONArray items = guideJSON.getJSONArray("items");
				for (int j = 0; j < items.length(); j++) {
					JSONObject itemJSON = items.getJSONObject(j);
					NewDiscoverGuideItem item = new NewDiscoverGuideItem();
					item.id = itemJSON.getInt("id");
					item.typeId = itemJSON.getInt("typeId");
					item.text = itemJSON.optString("text");
					item.segmentId = itemJSON.optInt("segmentId");
					item.image = itemJSON.optString("image");
					guide.newDiscoverGuideItems.add(item);
				}
				guides.add(guide);
			}
		} catch (JSONException e) {
			Log.e(TAG, "guides " + path, e);
		}
		// Assigned even after a parse error, so the guides read before the failing one are kept
		// and the rest are dropped.
		newDiscoverGuides = guides;
	}

	/**
	 * Unzips the cities in wait4unzip, then messages the handler. AsyncTasks run one after
	 * another, so the message task runs after every unzip has finished.
	 */
	public void unzipUpdates(final Handler handler) {
		for (String id : wait4unzip) {
			downloadDataHashMap.get(id).doUnzip();
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// The handler learns only that unzipping ended, not which cities or whether each
				// one worked.
				handler.sendEmptyMessage(0);
			}
		}.execute();
	}

	/**
	 * Fetches the server's notification and shows it in the status bar, once per notification id.
	 */
	public void pullNotification() {
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("guideapp", ((YSApplication) getApplication()).guide_app);
				InputStream inputStream = ClientUtils.clientGet(CityService.this, NOTIFICATION_URL, parameters);
				try {
					return inputStream == null ? null : new JSONObject(TCUtil.inputStream2String(inputStream));
				} catch (JSONException e) {
					Log.e(TAG, "pullNotification", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject notification) {
				SharedPreferences sp = getSharedPreferences(NOTIFICATION_PREFERENCES, Context.MODE_PRIVATE);
				// The last shown id is stored, so a repeated pull shows nothing; a notification
				// without an id compares as the empty string, is shown once, and then that empty
				// id is stored.
				if (notification != null && !notification.optString("id").equals(sp.getString("id", null))) {
					showNotification(notification.optString("title"), notification.optString("content"));
					sp.edit().putString("id", notification.optString("id")).commit();
				}
			}
		}.execute();
	}

	private void showNotification(String title, String content) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// From Android 8 a channel is needed; creating it again with the same id only updates
			// its name, so repeating this each time still leaves one channel.
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_PREFERENCES, getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(this, NOTIFICATION_PREFERENCES);
		} else {
			builder = new Notification.Builder(this);
		}
		// FLAG_IMMUTABLE is required for pending intents from Android 12; tapping the notification
		// opens CompanyActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, CompanyActivity.class), PendingIntent.FLAG_IMMUTABLE);
		// The fixed notification id 0 makes a new notification replace the previous one, and
		// auto-cancel removes it on tap.
		notificationManager.notify(0, builder.setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(content)
				.setContentIntent(pendingIntent).setAutoCancel(true).build());
	}
}
