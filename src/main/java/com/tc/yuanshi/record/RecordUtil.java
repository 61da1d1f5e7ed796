/*
 * Keeps travel footprint records in a local SQLite database under RECORD_ROOT, manages their photo
 * files, signs request parameters with a server-adjusted time and an MD5 digest, and stores login
 * tokens and a few flags in SharedPreferences. Every database method follows the same order:
 * create the folder if missing, open the database, run the create-if-not-exists statement from
 * string resources, query, then close cursor and database. A record gets its city name either when
 * it is inserted (record2DB) or later through archiveRecords, which reverse-geocodes and matches
 * against the downloaded city data. Inserting or deleting a non-draft broadcasts
 * RECORD_DB_CHANGED. setTD must run before any signing so that CityService.TD holds the server
 * clock offset, and initDefaultArea fills the static defaultArea that getHardcodeGoogleAddress
 * reads.
 */
package com.tc.yuanshi.record;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Address;
import android.location.Geocoder;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.tc.TCDate;
import com.tc.TCUtil;
import com.tc.download2.TCDownloadData2;
import com.tc.net.NetUtil;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSBitmapUtil;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.city.CityData;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.city.CityService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordUtil {
	/**
	 * Folder that holds the database file, the record photos and the files copied from the assets
	 * at first start.
	 */
	public static final String RECORD_ROOT = YSUtil.YS_ROOT + "record/";
	public static final String RECORD_DB_NAME = RECORD_ROOT + "RecordDB";
	private static final String RECORD_DB_TABLE_NAME = "record";
	/**
	 * Column order used when building ContentValues; record2DB and archiveRecords write by index
	 * (0 city name, 6 location info, 12 archived flag), so reordering this array changes which
	 * column receives which value. The select queries return the id first, so a column listed here
	 * is read one index later from their cursors.
	 */
	public static final String[] RECORD_DB_NAMES = { "cityname", "createdate",
			"la", "lo", "poitypeid", "poiid", "locinfo", "content",
			"sharedto", "imagename", "isdraft", "type", "archived" };
	public static final int RECORD_DB_FALSE = 0;
	public static final int RECORD_DB_TRUE = 1;
	/**
	 * Broadcast action sent after a non-draft record is inserted or deleted.
	 */
	public static final String RECORD_DB_CHANGED = "RECORD_DB_CHANGED";
	// 每次读取的条数，已读条数作偏移
	private static final int RECORD_DB_ONCE_READ_SIZE = 30;
	/**
	 * City bounding boxes; stays null until parseDefaultArea has read a list, and is replaced as a
	 * whole on each successful parse.
	 */
	private static CityScope[] defaultArea;
	/**
	 * Multiplier applied to every coordinate in setSpan before it is compared with the stored
	 * bounds.
	 */
	public static final float RECORD_MAP_SPAN_FACTOR = 1.03f;

	/**
	 * Case-insensitive mapping from a POI type name to its numeric id; both "restaurant" and
	 * "rest" give 2, and null or any unknown name gives 0.
	 */
	public static int poiType2PoiTypeId(String poiType) {
		int ret = 0;
		if ("site".equalsIgnoreCase(poiType)) {
			ret = 1;
		} else if ("restaurant".equalsIgnoreCase(poiType)
				|| "rest".equalsIgnoreCase(poiType)) {
			ret = 2;
		} else if ("hotel".equalsIgnoreCase(poiType)) {
			ret = 3;
		} else if ("shopping".equalsIgnoreCase(poiType)) {
			ret = 4;
		} else if ("fun".equalsIgnoreCase(poiType)) {
			ret = 5;
		} else if ("mallshop".equalsIgnoreCase(poiType)) {
			ret = 6;
		} else if ("spot".equalsIgnoreCase(poiType)) {
			ret = 7;
		} else if ("area".equalsIgnoreCase(poiType)) {
			ret = 8;
		}
		return ret;
	}

	/**
	 * Reverse of poiType2PoiTypeId but with capitalised names, so "REST" maps to 2 and back to
	 * "Restaurant"; ids outside 1..8, including 0, give null.
	 */
	public static String poiTypeId2PoiType(int poiTypeId) {
		String ret = null;
		switch (poiTypeId) {
		case 1:
			ret = "Site";
			break;
		case 2:
			ret = "Restaurant";
			break;
		case 3:
			ret = "Hotel";
			break;
		case 4:
			ret = "Shopping";
			break;
		case 5:
			ret = "Fun";
			break;
		case 6:
			ret = "Mallshop";
			break;
		case 7:
			ret = "Spot";
			break;
		case 8:
			ret = "Area";
			break;
		}
		return ret;
	}

	public static void setTD() {
		// Runs the network call off the main thread; signing done before it finishes still uses
		// the previous TD.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				String serverTime = RecordJSON.getCurTime();
				if (null != serverTime) {
					// Offset in seconds between server and device clocks, e.g. server 1000100
					// minus local 1000000 gives TD 100; a reply that is not a decimal number makes
					// parseInt throw here.
					CityService.TD = (int) (Integer.parseInt(serverTime) - (System
							.currentTimeMillis() / 1000));
				} else {
					// Without a server reply the device clock is used unchanged.
					CityService.TD = 0;
				}
				return null;
			}
		}.execute();
	}

	public static String getServerTime() {
		// Device time in seconds shifted by TD, returned as a decimal string.
		return "" + (CityService.TD + (System.currentTimeMillis() / 1000));
	}

	/**
	 * 需要之前使用setTD
	 * 
	 * @param list
	 */
	public static void addTimeAndMD5(List<NameValuePair> list) {
		// Each pair becomes "name=value" and the list is sorted as strings, so [b=2, a=1] is
		// signed as "a=1&b=2" regardless of the order the caller added them.
		List<String> params = new ArrayList<String>();
		for (NameValuePair nameValuePair : list) {
			params.add(nameValuePair.getName() + "=" + nameValuePair.getValue());
		}
		Collections.sort(params);

		StringBuilder sb = new StringBuilder();
		int size = params.size();
		for (int j = 0; j < size; j++) {
			sb.append(params.get(j));
			if (j != size - 1) {
				sb.append("&");
			}
		}

		// t and m are appended to the caller's list after the joined string is built, so they are
		// never part of the signed text; calling this twice on one list would sign the first t and
		// m too.
		String serverTime = getServerTime();
		list.add(new BasicNameValuePair("t", serverTime));
		// The digest covers the time, a fixed leading string, the sorted parameters and a fixed
		// trailing string, in that order.
		list.add(new BasicNameValuePair("m", NetUtil.toMd5(serverTime
				+ "SIGN_SALT_HEAD" + sb.toString() + "SIGN_SALT_TAIL")));
	}

	/**
	 * 需要之前使用setTD，该url需要都是key、value形式
	 * 
	 * @param url
	 * @return
	 */
	public static String getTimeAndMD5(String url) {
		// The URL must begin with this exact prefix; the rest is split on "/", the first segment
		// is skipped and the following segments are read as key/value pairs.
		String[] strings = url.substring("https://api.travelguide.example/commentsvcs/".length()).split(
				"/");
		List<String> params = new ArrayList<String>();
		// j advances twice per pass, so "list/city/5/page/2" yields "city=5" and "page=2"; if a
		// key has no value after it, strings[++j] runs past the array and throws.
		for (int j = 1; j < strings.length; j++) {
			params.add(strings[j] + "=" + strings[++j]);
		}
		Collections.sort(params);

		StringBuilder sb = new StringBuilder();
		int size = params.size();
		for (int j = 0; j < size; j++) {
			sb.append(params.get(j));
			if (j != size - 1) {
				sb.append("&");
			}
		}

		String serverTime = getServerTime();
		// The time and digest are appended as two more key/value path segments, matching the
		// layout the parser above expects.
		return url + "/t/" + serverTime + "/m/"
				+ NetUtil.toMd5(serverTime + "SIGN_SALT_HEAD" + sb.toString() + "SIGN_SALT_TAIL");
	}

	/**
	 * Name of the preferences file that holds the login token, login type, nickname, anonymous
	 * token and anonymous option count.
	 */
	private static final String COMMUNITY_AUTHORISE_INFO = "community_authorise_info";
	/** 登录令牌 */
	private static final String TC_OAUTH_TOKEN = "tc_oauth_token";
	private static final String LOGIN_TYPE = "login_type";
	private static final String TC_NICK_NAME = "tc_nick_name";
	/** 临时游客登入令牌 */
	private static final String TC_ANONYMOUS_TOKEN = "tc_anonymous_token";
	private static final String TC_ANONYMOUS_OPTION_COUNT = "tc_anonymous_option_count";
	
	/**
	 * 记录登陆信息
	 * 
	 * @param context
	 * @param oauth_token
	 * @param type
	 */
	public static void setTCToken(Context context, String oauth_token,
			String type, String nickName) {
		// All three values are written in one editor and committed synchronously, so readers see
		// them together.
		SharedPreferences sp = context.getSharedPreferences(
				COMMUNITY_AUTHORISE_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(TC_OAUTH_TOKEN, oauth_token);
		spe.putString(LOGIN_TYPE, type);
		spe.putString(TC_NICK_NAME, nickName);
		spe.commit();
	}

	public static String getTCToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				COMMUNITY_AUTHORISE_INFO, Context.MODE_PRIVATE);
		// Null when no login has been stored.
		return sp.getString(TC_OAUTH_TOKEN, null);
	}

	public static void setTCAnonymousToken(Context context, String oauth_token) {
		SharedPreferences sp = context.getSharedPreferences(
				COMMUNITY_AUTHORISE_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putString(TC_ANONYMOUS_TOKEN, oauth_token);
		spe.commit();
	}

	public static String getTCAnonymousToken(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				COMMUNITY_AUTHORISE_INFO, Context.MODE_PRIVATE);
		return sp.getString(TC_ANONYMOUS_TOKEN, null);
	}

	/**
	 * Stored in the same preferences file as the tokens; the getter returns 0 until a value is
	 * set.
	 */
	public static void setTCAnonymousOptionCount(Context context,
			int optionCount) {
		SharedPreferences sp = context.getSharedPreferences(
				COMMUNITY_AUTHORISE_INFO, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = sp.edit();
		spe.putInt(TC_ANONYMOUS_OPTION_COUNT, optionCount);
		spe.commit();
	}

	public static int getTCAnonymousOptionCount(Context context) {
		SharedPreferences sp = context.getSharedPreferences(
				COMMUNITY_AUTHORISE_INFO, Context.MODE_PRIVATE);
		return sp.getInt(TC_ANONYMOUS_OPTION_COUNT, 0);
	}

	/**
	 * Copies the chosen image into the record folder under the next record picture name and
	 * returns that destination; the result of the copy is not checked here.
	 */
	public static String pickPicFromFile(Activity context, String picPath){
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		String next = getNextRecordPicName(context);
		TCUtil.cpFile(picPath, next);
		return next;
	}
	
	/**
	 * 返回下一张本地图片路径，暂不保证是否存在图片
	 * 
	 * @param context
	 * @return
	 */
	public static String pickPicFromCamera(Activity context,
			int cameraRequestCode) {
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// The name is reserved before the camera runs, so the file exists only if the camera app
		// saves to the EXTRA_OUTPUT location.
		String next = getNextRecordPicName(context);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(next)));
		context.startActivityForResult(intent, cameraRequestCode);
		return next;
	}

	/**
	 * 拷贝选取的图片到本地目录
	 * 
	 * @param galleryIntent
	 * @return
	 */
	public static String pickPicFromIntent(Activity context,
			Intent galleryIntent) {
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// Stays null when the intent or its data URI is missing.
		String path = null;
		if (galleryIntent != null) {
			Uri uri = galleryIntent.getData();
			if (uri != null) {
				path = getNextRecordPicName(context);

				String picPath;
				// Asks the media provider for the file path of the picked image; managedQuery ties
				// the cursor to the activity, which is why it is not closed here.
				Cursor cursor = context.managedQuery(uri,
						new String[] { MediaStore.Images.Media.DATA }, null,
						null, null);
				if (cursor != null) {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					picPath = cursor.getString(column_index);
				} else {
					// Used when the provider returns no cursor, e.g. a plain file URI whose path
					// is the file itself.
					picPath = uri.getPath();
				}
				// A null source path discards the reserved name and the caller receives null
				// instead of a path.
				if(picPath == null){
					//picPath 为null,后面可以提示错误
					path =  null;
				}else{
					TCUtil.cpFile(picPath, path);
				}			
			}
		}
		return path;
	}

	
	public static void deleteRecordPic(String path) {
		// Null or empty paths are ignored; the result of delete is not checked.
		if (!TextUtils.isEmpty(path)) {
			File file = new File(path);
			file.delete();
		}
	}
	
	/**
	 * Decodes the whole file, crops and scales it to exactly w by h, then recycles the full-size
	 * bitmap so only the thumbnail stays in memory.
	 */
	public static Bitmap getRecordThumbnail(String path, int w, int h) {
		Bitmap bm = YSBitmapUtil.getBitmapFromFile(path, 0, 0);
		Bitmap resizeBm = ThumbnailUtils.extractThumbnail(bm, w, h);
		bm.recycle();
		return resizeBm;
	}
	public static Bitmap getRecordResizePic(Activity context, String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// First pass reads only the image dimensions without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int scale = 0;
		DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Halves the size while both sides exceed 480 by 800; for 3264x2448, scale 1 gives
		// 1632x1224, scale 2 gives 816x612 and stops because 612 is not above 800, so inSampleSize
		// is 4.
		while (options.outWidth >> scale > 480 && options.outHeight >> scale > 800) {
			scale++;
		}
		options.inSampleSize = (int) Math.pow(2, scale);
		
		options.inJustDecodeBounds = false;
		// reduce memory
		options.inInputShareable = true;
		options.inPurgeable = true;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		// rotate
		Matrix m = YSBitmapUtil.getRotateMatrix(path);
		Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		// The source file is replaced by the rotated and downsampled image saved as JPEG at
		// quality 90; on IOException the file may already be deleted while the returned bitmap is
		// still valid.
		try {
			//先删除后压缩
			deleteRecordPic(path);
			FileOutputStream out = new FileOutputStream(path);
			resizeBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return resizeBitmap;
	}

	/**
	 * Builds the photo path from the next record id, e.g. id 8 gives RECORD_ROOT + "8.jpg".
	 */
	public static String getNextRecordPicName(Context context) {
		return RECORD_ROOT + nextRecordID(context) + ".jpg";
	}

	private static int nextRecordID(Context context) {
		int ret = 0;
		SQLiteDatabase db = context.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.record_db_create_if_not_exists));
		Cursor cursor = db.rawQuery(context
				.getString(R.string.record_db_select_seq), null);
		// Only the first row of the sequence query is read; the while with break acts as an if.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ret = cursor.getInt(0);
			break;
		}
		cursor.close();
		db.close();
		// An empty result or a value of 0 returns 0, otherwise the value plus one, so a stored 7
		// gives 8.
		return ret == 0 ? 0 : ret + 1;
	}

	/**
	 * 保存一条足迹
	 * @param cityService
	 * @param cityName
	 * @param la
	 * @param lo
	 * @param poiTypeId
	 * @param poiId
	 * @param address
	 * @param content
	 * @param sharedTo
	 * @param imageName
	 * @param isDraft 0 不是草稿；1 草稿
	 * @param type
	 * @param wantTime 大于0时作为创建时间
	 */
	public static void record2DB(CityService cityService, String cityName,
			float la, float lo, int poiTypeId, int poiId,
			String address, String content, String sharedTo, String imageName,
			int isDraft, int type, int wantTime) {
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SQLiteDatabase db = cityService.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(cityService
				.getString(R.string.record_db_create_if_not_exists));
		// Stays false unless a city name is found that matches the downloaded city data or comes
		// from a previous record.
		int archived = RECORD_DB_FALSE;

		// Coordinates of exactly 0,0 mean no location: the passed city name is ignored and
		// replaced by the most recent record's city and archived flag.
		if (la == 0 && lo == 0) {
			Cursor cursor = db
					.rawQuery(
							cityService
									.getString(R.string.record_db_select_latest_cityname),
							null);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				cityName = cursor.getString(0);
				archived = cursor.getInt(1);
			} else if (cityService != null
					&& cityService.downloadDataHashMap != null) {
				CityData cd = (CityData) cityService.downloadDataHashMap
						.get(CityDownloadUtil
								.getDefaultCityId(cityService));
				if (cd == null) {
					cityName = "";
					archived = RECORD_DB_FALSE;
				} else {
					cityName = cd.name;
					archived = RECORD_DB_TRUE;
				}
			} else {
				cityName = "";
				archived = RECORD_DB_FALSE;
			}
			cursor.close();
		}else{
			// With a location, the given name is translated to the internal city name; only a
			// match marks the record archived, otherwise the raw name is kept.
			String matchCityName = matchCityName(cityService, cityName);
			if (matchCityName != null) {
				cityName = matchCityName;
				archived = RECORD_DB_TRUE;
			}
			if(cityName == null){
				cityName = "";
			}
			
			// A missing address is replaced by the coordinates, e.g. "18.25,109.5".
			if(TextUtils.isEmpty(address)){
				address = la + "," + lo;
			}
		}

		// wantTime lets a caller backdate the record in seconds; 0 or negative uses the current
		// time.
		int createdate = wantTime > 0 ? wantTime : (int) (System
				.currentTimeMillis() / 1000);
		ContentValues values = new ContentValues();
		values.put(RECORD_DB_NAMES[0], cityName);
		values.put(RECORD_DB_NAMES[1], createdate);
		values.put(RECORD_DB_NAMES[2], la);
		values.put(RECORD_DB_NAMES[3], lo);
		values.put(RECORD_DB_NAMES[4], poiTypeId);
		values.put(RECORD_DB_NAMES[5], poiId);
		values.put(RECORD_DB_NAMES[6], address);
		values.put(RECORD_DB_NAMES[7], content);
		values.put(RECORD_DB_NAMES[8], sharedTo);
		// Null image names are stored as empty strings, which the map statistics count as having
		// no picture.
		values.put(RECORD_DB_NAMES[9], imageName == null ? "" : imageName);
		values.put(RECORD_DB_NAMES[10], isDraft);
		values.put(RECORD_DB_NAMES[11], type);
		values.put(RECORD_DB_NAMES[12], archived);
		db.insert(RECORD_DB_TABLE_NAME, null, values);
		db.close();
		// Drafts are saved silently; only a finished record notifies listeners.
		if (isDraft == RECORD_DB_FALSE) {
			cityService.sendBroadcast(new Intent(RECORD_DB_CHANGED));
		}
	}

	/**
	 * 根据谷歌城市名获取内部城市名
	 * @param cityService
	 * @param googleCityName	google城市名
	 * @return	内部城市名
	 */
	private static String matchCityName(CityService cityService,
			String googleCityName) {
		String cityName = null;
		// Returns null when the name is empty, the service or its downloaded data is missing, or
		// no city lists the name.
		if (!TextUtils.isEmpty(googleCityName) && cityService != null
				&& cityService.downloadDataHashMap != null) {
			for (Map.Entry<String, TCDownloadData2> entry : cityService.downloadDataHashMap
					.entrySet()) {
				// Each city's googleNames is a comma-separated list; a name matches only with
				// exact, case-sensitive equality, so googleNames "A,B" matches "B" but not "b" or
				// "A,B".
				String[] googleNames = ((CityData) entry.getValue()).googleNames
						.split(",");
				for (String string : googleNames) {
					if (string.equals(googleCityName)) {
						cityName = ((CityData) entry.getValue()).name;
						break;
					}
				}
				// The first matching city in map iteration order wins.
				if (cityName != null) {
					break;
				}
			}
		}
		return cityName;
	}

	/**
	 * 获取有足迹的城市
	 * 
	 */
	public static void getRecordCitys(Context context, ArrayList<RecordData> recordCitys) {
		// The list is cleared before the database is opened, so a failure leaves it empty rather
		// than stale.
		recordCitys.clear();
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SQLiteDatabase db = context.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.record_db_create_if_not_exists));

		Cursor cursor = db
				.rawQuery(
						context
								.getString(R.string.record_db_select_record_citys),
						null);

		while (cursor.moveToNext()) {
			// Only the city name and the second query column are filled; the second column goes
			// into the constructor slot that createdate fills in the other readers.
			recordCitys.add(new RecordData(false, 0, cursor.getString(0), cursor
					.getInt(1), 0, 0, 0, 0, null, null, null, null,
					0, 0, 0));
		}
		cursor.close();
		db.close();
	}

	/**
	 * 获取城市铭牌图片路径，不存在则返回null
	 */
	public static String getCityNamePlate(String cityName, CityService cityService) {
		// Returns null when the city data is not available, when no city has exactly this name, or
		// when that city's nameplate.png has not been downloaded.
		if (cityService == null || cityService.downloadDataHashMap == null) {
			return null;
		}
		for (Map.Entry<String, TCDownloadData2> entry : cityService.downloadDataHashMap
				.entrySet()) {
			CityData cityData = (CityData) entry.getValue();
			if (cityData.name.equals(cityName)) {
				// The image lives in the folder named after the city id under YS_ROOT.
				String path = YSUtil.YS_ROOT + cityData.id + "/nameplate.png";
				if (!new File(path).exists()) {
					path = null;
				}
				return path;
			}
		}
		return null;
	}

	/**
	 * 分页获取足迹，cityName为null时获取全部城市的足迹
	 */
	public static boolean getRecords(Context context, String cityName,
			ArrayList<RecordData> recordDatas) {
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SQLiteDatabase db = context.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.record_db_create_if_not_exists));

		Cursor cursor;
		// The current list size is the offset, so a list holding 30 records asks for rows 31 to
		// 60; calling with an unrelated list breaks the paging.
		if (cityName == null) {
			cursor = db
					.rawQuery(
							context
									.getString(
											R.string.record_db_select_record_dynamic,
											RECORD_DB_ONCE_READ_SIZE,recordDatas.size()),
							null);
		} else {
			// The city name is given both to the format string and as a selection argument, so the
			// resource query decides which of the two it uses.
			cursor = db
					.rawQuery(
							context
									.getString(
											R.string.record_db_select_record_by_city_dynamic,
											cityName,
											RECORD_DB_ONCE_READ_SIZE,recordDatas.size()),
							new String[] { cityName });
		}

		ArrayList<RecordData> tempDatas = new ArrayList<RecordData>();
		// Starts from the last record already loaded, so the first row of a new page is compared
		// against the end of the previous page.
		RecordData record = null;
		if(recordDatas.size()>0){
			record = recordDatas.get(recordDatas.size() -1);
		}
		while (cursor.moveToNext()) {
			// 与前一条同城市同日期
			boolean isSameCityAsPre = false;
			if(record != null){
				if(record.cityName.equals(cursor.getString(1))){
					String lastDate = dbTime2String0(context, record.createDate);
					String curDate = dbTime2String0(context, cursor.getInt(2));
					isSameCityAsPre = lastDate.equals(curDate);
				}
			}
			tempDatas.add(new RecordData(isSameCityAsPre, cursor.getInt(0), cursor.getString(1), cursor
					.getInt(2), cursor.getFloat(3), cursor.getFloat(4),
					cursor.getInt(5), cursor.getInt(6), cursor.getString(7),
					cursor.getString(8), cursor.getString(9), cursor
							.getString(10), cursor.getInt(11), cursor
							.getInt(12), cursor.getInt(13)));
			// The row just added becomes the comparison base for the next row.
			record = tempDatas.get(tempDatas.size()-1);
		}
		cursor.close();
		db.close();
		recordDatas.addAll(tempDatas);
		//返回false表示没有更多了
		return tempDatas.size() > 0 ? true : false;
	}
	
	/**
	 * 获取签到过的POI信息，用下划线分隔
	 * poitype_poiid_
	 * @param context
	 * @return
	 */
	public static String getSignedPOIInfo(Context context) {
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SQLiteDatabase db = context.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.record_db_create_if_not_exists));
		Cursor cursor = db.rawQuery(context
				.getString(R.string.record_db_select_all_sign_record), null);
		StringBuilder builder = new StringBuilder();
		while (cursor.moveToNext()) {
			// Each signed POI adds "Type_id_", e.g. type 2 with id 15 gives "Restaurant_15_"; a
			// type id outside 1..8 appears as the text null.
			builder.append(poiTypeId2PoiType(cursor.getInt(0)) + "_" + cursor.getInt(1) + "_");
		}
		cursor.close();
		db.close();
		return builder.toString();
	}

	public static RecordData getRecordById(Context context, int recordId) {
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SQLiteDatabase db = context.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.record_db_create_if_not_exists));

		Cursor cursor = db.rawQuery(context.getString(
				R.string.record_db_select_record_by_id, recordId), null);
		// Only the first row is read; the result is null when the id does not exist.
		cursor.moveToFirst();
		RecordData recordData = null;
		while (!cursor.isAfterLast()) {
			recordData = new RecordData(false, cursor.getInt(0), cursor.getString(1), cursor
					.getInt(2), cursor.getFloat(3), cursor.getFloat(4),
					cursor.getInt(5), cursor.getInt(6), cursor.getString(7),
					cursor.getString(8), cursor.getString(9), cursor
							.getString(10), cursor.getInt(11), cursor
							.getInt(12), cursor.getInt(13));
			break;
		}
		cursor.close();
		db.close();
		return recordData;
	}

	/**
	 * 获取前一条足迹
	 * 
	 * @param context
	 * @param cityName
	 *            为null时在全部足迹中查找，否则在该城市的足迹中查找
	 * @param recordId
	 *            当前足迹id
	 * @return 没有则为null
	 */
	public static RecordData getPreRecord(Context context, String cityName,
			int recordId) {
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SQLiteDatabase db = context.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.record_db_create_if_not_exists));

		Cursor cursor;
		if (cityName == null) {
			cursor = db.rawQuery(context.getString(
					R.string.record_db_select_pre_record, recordId), null);
		} else {
			cursor = db.rawQuery(context.getString(
					R.string.record_db_select_pre_record_by_cityname,
					cityName, recordId), new String[] { cityName });
		}
		// Whether "previous" means older or newer is decided by the resource query; only its first
		// row is used.
		cursor.moveToFirst();
		RecordData recordData = null;
		while (!cursor.isAfterLast()) {
			recordData = new RecordData(false, cursor.getInt(0), cursor.getString(1), cursor
					.getInt(2), cursor.getFloat(3), cursor.getFloat(4),
					cursor.getInt(5), cursor.getInt(6), cursor.getString(7),
					cursor.getString(8), cursor.getString(9), cursor
							.getString(10), cursor.getInt(11), cursor
							.getInt(12), cursor.getInt(13));
			break;
		}
		cursor.close();
		db.close();
		return recordData;
	}

	public static RecordData getNextRecord(Context context, String cityName,
			int recordId) {
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SQLiteDatabase db = context.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.record_db_create_if_not_exists));

		Cursor cursor;
		if (cityName == null) {
			cursor = db.rawQuery(context.getString(
					R.string.record_db_select_next_record, recordId), null);
		} else {
			cursor = db.rawQuery(context.getString(
					R.string.record_db_select_next_record_by_cityname,
					cityName, recordId), new String[] { cityName });
		}
		// Mirror of getPreRecord using the next-record queries; null when there is no further
		// record.
		cursor.moveToFirst();
		RecordData recordData = null;
		while (!cursor.isAfterLast()) {
			recordData = new RecordData(false, cursor.getInt(0), cursor.getString(1), cursor
					.getInt(2), cursor.getFloat(3), cursor.getFloat(4),
					cursor.getInt(5), cursor.getInt(6), cursor.getString(7),
					cursor.getString(8), cursor.getString(9), cursor
							.getString(10), cursor.getInt(11), cursor
							.getInt(12), cursor.getInt(13));
			break;
		}
		cursor.close();
		db.close();
		return recordData;
	}

	public static void deleteRecordById(Context context, int recordId) {
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SQLiteDatabase db = context.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.record_db_create_if_not_exists));

		// The row is read before deleting so its photo path (column 10) and draft flag (column 11)
		// are still available.
		Cursor cursor = db.rawQuery(context.getString(
				R.string.record_db_select_record_by_id, recordId), null);
		cursor.moveToFirst();
		int isdraft = RECORD_DB_FALSE;
		while (!cursor.isAfterLast()) {
			String path = cursor.getString(10);
			// The photo file is removed before the row, so an interruption between the two leaves
			// a record pointing at a missing image.
			deleteRecordPic(path);
			isdraft = cursor.getInt(11);
			break;
		}
		cursor.close();
		db.execSQL(context.getString(
				R.string.record_db_delete_record_by_id, recordId));
		db.close();
		// Also broadcasts when the id was not found, because isdraft keeps its default of false.
		if (isdraft == RECORD_DB_FALSE) {
			context.sendBroadcast(new Intent(RECORD_DB_CHANGED));
		}
	}
	
	/**
	 * Changes only the columns present in values; opens its own connection, which is how
	 * archiveRecords can call it while its own cursor is still open.
	 */
	public static void updateRecordById(Context context, int recordId, ContentValues values){
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SQLiteDatabase db = context.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.record_db_create_if_not_exists));

		db.update(RECORD_DB_TABLE_NAME, values, "id=?", new String[]{String.valueOf(recordId)});
		db.close();
	}

	public static String dbTime2String0(Context context, int time) {
		DateFormat dateFormat = new SimpleDateFormat(context
				.getString(R.string.record_date_format0));
		// The seconds value is widened to long before multiplying, since e.g. 1,400,000,000 times
		// 1000 would overflow an int.
		Date d = new Date(((long) time) * 1000);
		String date = dateFormat.format(d);
		return date;
	}

	public static String[] dbTime2String1(Context context, int time) {
		DateFormat dateFormat = new SimpleDateFormat(context
				.getString(R.string.record_date_format1));
		Date d = new Date(((long) time) * 1000);
		String date = dateFormat.format(d);
		// Splits the formatted date on underscores, so the number of parts depends on how many the
		// format 1 resource contains.
		return date.split("_");
	}

	public static String dbTime2String2(Context context, int time) {
		DateFormat dateFormat = new SimpleDateFormat(context
				.getString(R.string.record_date_format2));
		Date d = new Date(((long) time) * 1000);
		String date = dateFormat.format(d);
		return date;
	}

	public static String dbTime2String3(Context context, int time) {
		DateFormat dateFormat = new SimpleDateFormat(context
				.getString(R.string.record_date_format3));
		Date d = new Date(((long) time) * 1000);
		String date = dateFormat.format(d);
		return date;
	}

	/**
	 * 获取草稿个数
	 * @param context
	 * @return	草稿个数
	 */
	public static int getDraftCount(Context context) {
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SQLiteDatabase db = context.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.record_db_create_if_not_exists));
		Cursor cursor = db.rawQuery(context
				.getString(R.string.record_db_select_draft_count), null);
		cursor.moveToFirst();
		int ret = 0;
		// The count is the first column of the first row; 0 when the query returns nothing.
		while (!cursor.isAfterLast()) {
			ret = cursor.getInt(0);
			break;
		}
		cursor.close();
		db.close();
		return ret;
	}

	public static void getDrafts(Context context, ArrayList<RecordData> drafts) {
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SQLiteDatabase db = context.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.record_db_create_if_not_exists));
		Cursor cursor = db.rawQuery(context
				.getString(R.string.record_db_select_drafts),
				null);
		// Rows are collected first and the caller's list is cleared and refilled only after the
		// query succeeds.
		ArrayList<RecordData> tempRecordDatas = new ArrayList<RecordData>();
		while (cursor.moveToNext()) {
			tempRecordDatas.add(new RecordData(false, cursor.getInt(0), cursor.getString(1), cursor
					.getInt(2), cursor.getFloat(3), cursor.getFloat(4),
					cursor.getInt(5), cursor.getInt(6), cursor.getString(7),
					cursor.getString(8), cursor.getString(9), cursor
							.getString(10), cursor.getInt(11), cursor
							.getInt(12), cursor.getInt(13)));
		}
		cursor.close();
		db.close();
		drafts.clear();
		drafts.addAll(tempRecordDatas);
	}

	
	/**
	 * 获取所有签到条目鉴于方便函数只能返回一个值的结果，注意返回参数的定义
	 * 0 照片数；
	 * 1 城市数；
	 * 2 公里数
	 */
	public static int[] getAllMapRecords(Context context,
			ArrayList<SimplifyRecordData> simplifyRecordDatas, String[] returnInfos) {
		simplifyRecordDatas.clear();
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SQLiteDatabase db = context.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.record_db_create_if_not_exists));

		Cursor cursor = db.rawQuery(context
				.getString(R.string.record_db_select_all_map_records), null);

		// Filled by setSpan as [max latitude, min latitude, max longitude, min longitude] in
		// scaled micro-degrees.
		int[] span = new int[4];
		int signCount = 0;
		int picCount = 0;
		ArrayList<String> cities = new ArrayList<String>();
		double totalDistance = 0;
		while (cursor.moveToNext()) {
			float poi_la = cursor.getFloat(1);
			float poi_lo = cursor.getFloat(2);
			setSpan(span, poi_la, poi_lo);
			simplifyRecordDatas.add(new SimplifyRecordData(cursor.getInt(0), poi_la,
					poi_lo, 1, 0, 0));
			// A record counts as a photo when its image column is non-empty; record2DB stores ""
			// rather than null for no image.
			if (!TextUtils.isEmpty(cursor.getString(3))) {
				picCount++;
			}
			String cityName = cursor.getString(4);
			// Distinct city names are counted with a linear search, so an empty name counts as one
			// city.
			if (!cities.contains(cityName)) {
				cities.add(cityName);
			}
			signCount++;
			// Distance is summed between consecutive rows in query order, so the order of the
			// resource query defines the route.
			if (signCount > 1) {
				SimplifyRecordData currentSRD = simplifyRecordDatas
						.get(signCount - 1);
				SimplifyRecordData lastSRD = simplifyRecordDatas
						.get(signCount - 2);
				totalDistance = totalDistance
						+ TCUtil.getDistance(
								currentSRD.la,
								currentSRD.lo, lastSRD.la, lastSRD.lo);
			}
		}
		cursor.close();
		returnInfos[0] = String.valueOf(picCount);
		returnInfos[1] = String.valueOf(cities.size());
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		// Divided by 1000 and rounded to two decimals, e.g. 12345.6 becomes "12.35".
		returnInfos[2] = decimalFormat.format(totalDistance/1000);
		db.close();
		return span;
	}
	
	public static void setSpan(int[] span, float la, float lo){
		// A latitude of 18.25 becomes 18.25 times 1e6 times 1.03, which is 18797500.
		int la_span = (int) (la * 1e6 * RECORD_MAP_SPAN_FACTOR);
		int lo_span = (int) (lo * 1e6 * RECORD_MAP_SPAN_FACTOR);
		// 0 marks a bound as unset, so the first point fills all four; a real coordinate that
		// scales to 0 cannot be told apart from unset.
		if (span[0] == 0 || la_span > span[0]) {
			span[0] = la_span;
		}
		if (span[1] == 0 || la_span < span[1]) {
			span[1] = la_span;
		}
		if (span[2] == 0 || lo_span > span[2]) {
			span[2] = lo_span;
		}
		if (span[3] == 0 || lo_span < span[3]) {
			span[3] = lo_span;
		}
	}

	public static boolean isHasFootprint(Context context) {
		File folder = new File(RecordUtil.RECORD_ROOT);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SQLiteDatabase db = context.openOrCreateDatabase(RECORD_DB_NAME,
				Context.MODE_PRIVATE, null);
		db.execSQL(context.getString(R.string.record_db_create_if_not_exists));

		Cursor cursor = db
				.rawQuery(
						context
								.getString(R.string.record_db_select_is_has_footprint),
						null);
		cursor.moveToFirst();
		boolean isHasFootprint = false;
		// True when the count in the first column is above 0; an empty result gives false.
		while (!cursor.isAfterLast()) {
			int count = cursor.getInt(0);
			if (count > 0) {
				isHasFootprint = true;
			} else {
				isHasFootprint = false;
			}
			break;
		}
		cursor.close();
		db.close();
		return isHasFootprint;
	}

	/**
	 * 给未归档的足迹匹配cityname并归档
	 * 
	 * @param context
	 */
	public static void archiveRecords(final CityService cityService, final Context context) {
		// Runs in the background because Geocoder may block on the network.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				File folder = new File(RecordUtil.RECORD_ROOT);
				if (!folder.exists()) {
					folder.mkdirs();
				}
				SQLiteDatabase db = context.openOrCreateDatabase(
						RECORD_DB_NAME, Context.MODE_PRIVATE, null);
				db.execSQL(context
						.getString(R.string.record_db_create_if_not_exists));
				Cursor cursor = db
						.rawQuery(
								context
										.getString(R.string.record_db_select_all_no_archive_records),
								null);
				Geocoder geo = new Geocoder(context);
				while (cursor.moveToNext()) {
					String cityName = cursor.getString(1);
					String locInfo = null;
					int archived = RECORD_DB_FALSE;
					float la = cursor.getFloat(2);
					float lo = cursor.getFloat(3);
					// Only records with no city name and a real location are geocoded; records at
					// 0,0 go straight to name matching.
					if (TextUtils.isEmpty(cityName)
							&& !(la == 0 && lo == 0)) {
						try {
							List<Address> addresses = geo.getFromLocation(la, lo, 1);
							if (addresses != null && addresses.size() > 0) {
								Address address = addresses.get(0);
								cityName = address.getLocality();
								locInfo = getGoogleAddress(address);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// A record is archived only when the name, from the row or from geocoding,
					// matches a downloaded city.
					String matchedName = matchCityName(cityService, cityName);
					if (matchedName != null) {
						cityName = matchedName;
						archived = RECORD_DB_TRUE;
					}
					if (cityName == null) {
						cityName = "";
					}
					ContentValues values = new ContentValues();
					values.put(RECORD_DB_NAMES[0], cityName);
					values.put(RECORD_DB_NAMES[12], archived);
					// Location info is overwritten only when geocoding produced an address.
					if (locInfo != null) {
						values.put(RECORD_DB_NAMES[6], locInfo);
					}
					// Each update opens its own connection instead of using db, while this cursor
					// is still being read.
					updateRecordById(context, cursor.getInt(0), values);
				}
				cursor.close();
				db.close();
				return null;
			}
		}.execute();
	}

	public static String getGoogleAddress(Address address) {
		String countryName = address.getCountryName();
		String locality = address.getLocality();
		String subLocality = address.getSubLocality();
		String thoroughfare = address.getThoroughfare();
		String subThoroughfare = address.getSubThoroughfare();

		// The joined address lines are built only for the log and do not affect the result.
		StringBuilder strAddress = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			strAddress.append(address.getAddressLine(i));
		}
		Log.v("", strAddress.toString());

		// Parts are joined with no separators and missing parts are skipped, e.g. only country and
		// locality give those two strings run together.
		return (countryName == null ? "" : countryName)
				+ (locality == null ? "" : locality)
				+ (subLocality == null ? "" : subLocality)
				+ (thoroughfare == null ? "" : thoroughfare)
				+ (subThoroughfare == null ? "" : subThoroughfare);
	}

	public static void initDefaultArea() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The cached list is a file named "defaultArea_" followed by its Last-Modified
				// time in milliseconds; the first such file found is used.
				String localHardcode = null;
				long updateTimemillis = 0;
				File folder = new File(YSUtil.YS_ROOT);
				if (folder.list() != null) {
					for (String string : folder.list()) {
						if (string.startsWith("defaultArea")) {
							localHardcode = YSUtil.YS_ROOT + string;
							// The number after the first underscore becomes the If-Modified-Since
							// time; without a cache it stays 0.
							updateTimemillis = Long.parseLong(string
									.split("_")[1]);
							break;
						}
					}
				}

				try {
					HttpGet httpGet = new HttpGet(
							"https://testport.travelguide.example/static/uploads/yuanshi/citylist.json");
					httpGet.addHeader("If-Modified-Since", new TCDate(
							updateTimemillis).toGMTString());
					HttpClient httpClient = NetUtil.getHttpClient(true);
					HttpResponse response = httpClient.execute(httpGet);
					// Only a full 200 reply replaces the cache; any other status, such as not
					// modified, leaves the cached file to be parsed.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						if (localHardcode != null) {
							new File(localHardcode).delete();
						}
						InputStream in = response.getEntity().getContent();
						// The new cache name records the server's Last-Modified time so the next
						// request can send it back.
						localHardcode = YSUtil.YS_ROOT
								+ "defaultArea_"
								+ new Date(
										response
												.getFirstHeader("Last-Modified")
												.getValue()).getTime();
						TCUtil.inputStream2File(in, localHardcode);
						httpGet.abort();
					}
					// Parses whichever file is current; on a network error the old cache is used
					// and with no cache nothing is parsed.
					parseDefaultArea(localHardcode);
				} catch (MalformedURLException e) {
					parseDefaultArea(localHardcode);
				} catch (IOException e) {
					parseDefaultArea(localHardcode);
				}
				return null;
			}
		}.execute();
	}

	private static void parseDefaultArea(String path) {
		// A null path leaves defaultArea unchanged.
		if (path == null) {
			return;
		}
		String jsonString;
		try {
			jsonString = TCUtil.inputStream2String(new FileInputStream(path));
			if (!TextUtils.isEmpty(jsonString)) {
				JSONObject json = new JSONObject(jsonString);
				JSONArray jsonArray = json.getJSONArray("citylist");
				// The array is created before the entries are read, and each city's bounds are
				// given as strings that are parsed to floats.
				defaultArea = new CityScope[jsonArray.length()];
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					defaultArea[i] = new CityScope(jsonObject.getInt("id"),
							jsonObject.getString("name"), Float
									.parseFloat(jsonObject
											.getString("maxla")), Float
									.parseFloat(jsonObject.getString("minla")),
							Float.parseFloat(jsonObject.getString("maxlo")),
							Float.parseFloat(jsonObject.getString("minlo")));
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getHardcodeGoogleAddress(float la, float lo) {
		if (defaultArea == null) {
			return "";
		}
		// Strict comparisons, so a point exactly on a box edge is outside it; the first matching
		// box wins and "" means no box matched or the list is not loaded.
		for (CityScope cityScope : defaultArea) {
			if (la < cityScope.maxla && la > cityScope.minla
					&& lo < cityScope.maxlo && lo > cityScope.minlo) {
				return cityScope.name;
			}
		}
		return "";
	}

	public static void initRecordDB(CityService cityService) {
		File folder = new File(RecordUtil.RECORD_ROOT);
		// Setup happens only when the record folder does not exist yet, i.e. on first start or
		// after the folder was deleted.
		if (!folder.exists()) {
			folder.mkdirs();
			SQLiteDatabase db = cityService.openOrCreateDatabase(
					RecordUtil.RECORD_DB_NAME, Context.MODE_PRIVATE, null);
			db.execSQL(cityService
					.getString(R.string.record_db_create_if_not_exists));
			db.close();

			try {
				// 拷贝assets/record下的文件到足迹目录
				String[] strings = cityService.getAssets().list("record");
				for (String string : strings) {
					InputStream in = cityService.getAssets().open(
							"record/" + string);
					FileOutputStream out = new FileOutputStream(
							RecordUtil.RECORD_ROOT + string);
					byte[] sBuffer = new byte[1024];
					int end = 0;
					while ((end = in.read(sBuffer)) > 0) {
						out.write(sBuffer, 0, end);
					}
					in.close();
					out.close();
				}

				// 创建一条记录
				Calendar calendar = Calendar.getInstance();
				// The sample record is dated five minutes (300000 ms) before now.
				calendar.setTimeInMillis(System.currentTimeMillis()-5*60*1000);
				int time = (int) ((calendar.getTimeInMillis()) / 1000);
				Properties properties = new Properties();
				InputStream in = cityService.getAssets().open("record.properties");
				properties.load(in);
				in.close();
				// Because la and lo are 0, record2DB ignores the city passed here and takes the
				// city from the latest record or the default city; the properties city appears
				// only in the text.
				record2DB(cityService, properties.getProperty("city"), 0, 0,
						-1, -1, "", cityService.getString(R.string.poi_sign_share_format, properties.getProperty("city"),
								properties.getProperty("poi.name"), cityService.getString(R.string.share_name), cityService.getString(R.string.app_url)), "", "", RECORD_DB_FALSE,
						3, time);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Used both as the preferences file name and as the key inside it.
	 */
	private static final String FOLLOW_TC_COUNT = "FOLLOW_TC_COUNT";
	
	public static int getFollowTCCount(Context context) {
		SharedPreferences settingpreferences = context.getSharedPreferences(
				FOLLOW_TC_COUNT, Context.MODE_PRIVATE);
		// 0 until a count has been stored.
		return settingpreferences.getInt(FOLLOW_TC_COUNT, 0);
	}
	
	public static void setFollowTCCount(Context context, int count) {
		SharedPreferences settingpreferences = context.getSharedPreferences(
				FOLLOW_TC_COUNT, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settingpreferences.edit();
		editor.putInt(FOLLOW_TC_COUNT, count);
		editor.commit();
	}
	
	private static final String IS_FIRST_COME_IN_TAB = "IS_FIRST_COME_IN_TAB";
	
	public static boolean getIsFirstComeInTab(Context context) {
		SharedPreferences settingpreferences = context.getSharedPreferences(
				IS_FIRST_COME_IN_TAB, Context.MODE_PRIVATE);
		// True until setIsFirstComeInTabFalse has been called once; nothing here sets it back to
		// true.
		return settingpreferences.getBoolean(IS_FIRST_COME_IN_TAB, true);
	}
	
	public static void setIsFirstComeInTabFalse(Context context) {
		SharedPreferences settingpreferences = context.getSharedPreferences(
				IS_FIRST_COME_IN_TAB, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settingpreferences.edit();
		editor.putBoolean(IS_FIRST_COME_IN_TAB, false);
		editor.commit();
	}	
}
