/*
 * Keeps the default city id in the private "city" preferences and formats download sizes and
 * server times for display.
 */
package com.tc.yuanshi.city;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CityDownloadUtil {
	private static final String CITY_PREFERENCES = "city";
	private static final String DEFAULT_CITY_ID = "default_city_id";

	/**
	 * null until a city has been made the default.
	 */
	public static String getDefaultCityId(Context context) {
		return context.getSharedPreferences(CITY_PREFERENCES, Context.MODE_PRIVATE).getString(DEFAULT_CITY_ID, null);
	}

	public static void setDefaultCityId(Context context, String cityId) {
		// commit writes synchronously, so a read right after, such as the one in onResume, sees
		// the new id.
		context.getSharedPreferences(CITY_PREFERENCES, Context.MODE_PRIVATE).edit().putString(DEFAULT_CITY_ID, cityId).commit();
	}

	/**
	 * 512 gives "512B", 2048 gives "2.0K", 3 MB gives "3.0M".
	 */
	public static String getDownloadFileSize(long size) {
		DecimalFormat format = new DecimalFormat("0.0");
		// Boundaries: 1023 gives "1023B", 1024 gives "1.0K", 1536 gives "1.5K".
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			return format.format(size / 1024f) + "K";
		}
		return format.format(size / 1024f / 1024f) + "M";
	}

	/**
	 * The date of a time in seconds, e.g. "2026-12-15".
	 */
	public static String getDate(int seconds) {
		// Widened to long before multiplying, since an int times 1000 overflows past about 24
		// days' worth of seconds.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000L));
	}
}
