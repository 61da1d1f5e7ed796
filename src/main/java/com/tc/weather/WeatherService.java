/*
 * Bound service that keeps one Weather object for the default city. On creation it restores the
 * last saved JSON and binds CityService. updateWeather looks up the city's weather code and
 * downloads the server's JSON on a background thread. Back on the main thread it replaces and
 * saves the weather, then broadcasts the outcome. Callers read the public weather field directly,
 * and getCn maps condition keys to names from string resources.
 */
package com.tc.weather;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.tc.TCUtil;
import com.tc.net.ClientUtils;
import com.tc.yuanshi.city.CityData;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.city.CityService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the default city's weather, fetched from the weather server by the city's weather code
 * (from its CityData in the bound CityService) and saved in SharedPreferences. weather is never
 * null: the last saved weather, else an empty one.
 */
public class WeatherService extends Service {
	private static final String TAG = WeatherService.class.getSimpleName();
	private static final String WEATHER_SERVER = "http://weather.example/weather";
	private static final String WEATHER_PREFERENCES = "weather";
	/**
	 * Used both as the broadcast action and as the name of its boolean extra.
	 */
	private static final String WEATHER_EVENT = "WEATHER_EVENT";

	/**
	 * Replaced as a whole and never changed in place, so a reader holding the old object keeps a
	 * consistent snapshot.
	 */
	public Weather weather;

	private final IBinder binder = new WeatherBinder();
	/**
	 * null until the bind completes and again after a disconnect; updateWeather treats null as
	 * having no city.
	 */
	private CityService cityService;
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cityService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cityService = ((CityService.CityServiceBinder) service).getCityService();
		}
	};

	public class WeatherBinder extends Binder {
		public WeatherService getWeatherService() {
			return WeatherService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// The JSON string is kept under a key named like the preferences file; when nothing is
			// saved, "{}" yields the empty weather.
			weather = new Weather(new JSONObject(getSharedPreferences(WEATHER_PREFERENCES, Context.MODE_PRIVATE).getString(WEATHER_PREFERENCES, "{}")));
		} catch (JSONException e) {
			Log.e(TAG, "saved weather", e);
			weather = new Weather(new JSONObject());
		}
		// Binding is asynchronous, so an updateWeather called right after creation finds
		// cityService null and broadcasts failure.
		bindService(new Intent(this, CityService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onDestroy() {
		// Releases the binding made in onCreate.
		unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Fetches the default city's weather in the background; on success keeps and saves it. Then
	 * broadcasts WEATHER_EVENT with the boolean extra WEATHER_EVENT (true on success).
	 */
	public void updateWeather() {
		// Read on the calling thread before the task starts; any missing link in the chain leaves
		// weatherCode null.
		CityData cityData = cityService == null ? null : (CityData) cityService.downloadDataHashMap.get(CityDownloadUtil.getDefaultCityId(this));
		final String weatherCode = cityData == null ? null : cityData.weatherCode;
		new AsyncTask<Void, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Void... params) {
				// Without a code the request is skipped, so onPostExecute broadcasts false and the
				// old weather stays.
				if (weatherCode == null) {
					return null;
				}
				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("code", weatherCode);
				InputStream inputStream = ClientUtils.clientGet(WeatherService.this, WEATHER_SERVER, parameters);
				try {
					// A null stream means the GET failed; an unreadable body becomes "" and then a
					// JSONException, which is also reported as failure.
					return inputStream == null ? null : new JSONObject(TCUtil.inputStream2String(inputStream));
				} catch (JSONException e) {
					Log.e(TAG, "updateWeather", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(JSONObject weatherJSON) {
				if (weatherJSON != null) {
					weather = new Weather(weatherJSON);
					// commit writes synchronously on the main thread, and the next onCreate
					// restores this JSON.
					getSharedPreferences(WEATHER_PREFERENCES, Context.MODE_PRIVATE).edit().putString(WEATHER_PREFERENCES, weatherJSON.toString()).commit();
				}
				// Broadcast on every outcome, so listeners hear about failures too.
				sendBroadcast(new Intent(WEATHER_EVENT).putExtra(WEATHER_EVENT, weatherJSON != null));
			}
		}.execute();
	}

	/**
	 * The shown name of a condition key (string weather_cn_<condition>), else the key itself.
	 */
	public String getCn(String condition) {
		// Example: condition "sunny" looks up weather_cn_sunny; id 0 means there is no such
		// resource, so the raw key is returned.
		int id = getResources().getIdentifier("weather_cn_" + condition, "string", getPackageName());
		return id == 0 ? condition : getString(id);
	}

	/**
	 * One answer of the weather server. An empty JSON gives the empty weather: "" everywhere and
	 * no day list.
	 */
	public static class Weather {
		private String cityName;
		private String currentCondition;
		private String currentTemperature;
		private String currentWind;
		private String currentHumidity;
		private String spf;
		private String weatherDate;
		private String weatherTime;
		private String weatherWeek;
		private ArrayList<DayWeatherData> dayWeatherDatas;

		public Weather(JSONObject jsonObject) {
			// optString gives "" for a missing key, so every string getter returns non-null.
			cityName = jsonObject.optString("city");
			currentCondition = jsonObject.optString("condition");
			currentTemperature = jsonObject.optString("temperature");
			currentWind = jsonObject.optString("wind");
			currentHumidity = jsonObject.optString("humidity");
			spf = jsonObject.optString("spf");
			weatherDate = jsonObject.optString("date");
			weatherTime = jsonObject.optString("time");
			weatherWeek = jsonObject.optString("week");
			// Without a forecast array the day list stays null, not empty, so callers must check
			// for null.
			JSONArray forecast = jsonObject.optJSONArray("forecast");
			if (forecast != null) {
				dayWeatherDatas = new ArrayList<DayWeatherData>();
				for (int i = 0; i < forecast.length(); i++) {
					// Days keep the server's order.
					dayWeatherDatas.add(new DayWeatherData(forecast.optJSONObject(i)));
				}
			}
		}

		public String getCityName() {
			return cityName;
		}

		public String getCurrentCondition() {
			return currentCondition;
		}

		public String getCurrentTemperature() {
			return currentTemperature;
		}

		public String getCurrentWind() {
			return currentWind;
		}

		public String getCurrentHumidity() {
			return currentHumidity;
		}

		public String getSPF() {
			return spf;
		}

		public String getWeatherDate() {
			return weatherDate;
		}

		public String getWeatherTime() {
			return weatherTime;
		}

		public String getWeatherWeek() {
			return weatherWeek;
		}

		public ArrayList<DayWeatherData> getDayWeatherDatas() {
			return dayWeatherDatas;
		}
	}

	/**
	 * One forecast day; as in Weather, missing keys read as "".
	 */
	public static class DayWeatherData {
		private String condition;
		private String dayOfWeek;
		private String date;
		private String lowTemperature;
		private String highTemperature;

		public DayWeatherData(JSONObject jsonObject) {
			condition = jsonObject.optString("condition");
			dayOfWeek = jsonObject.optString("dayOfWeek");
			date = jsonObject.optString("date");
			// The server's low and high keys fill the two temperature fields.
			lowTemperature = jsonObject.optString("low");
			highTemperature = jsonObject.optString("high");
		}

		public String getCondition() {
			return condition;
		}

		public String getDayOfWeek() {
			return dayOfWeek;
		}

		public String getDate() {
			return date;
		}

		public String getLowTemperature() {
			return lowTemperature;
		}

		public String getHighTemperature() {
			return highTemperature;
		}
	}
}
