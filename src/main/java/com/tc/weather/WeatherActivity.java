/*
 * Shows the current weather and a multi-day forecast held by a bound WeatherService. onCreate
 * binds the service through the application context, builds a lookup from condition strings to
 * background drawable names, finds the views and registers a receiver for "WEATHER_EVENT"
 * broadcasts. When the service connects, the connection attaches the forecast adapter, draws the
 * weather the service already holds and asks it to update. Each later broadcast redraws the screen
 * with its success flag and swaps the progress bar back for the refresh button, which swaps them
 * the other way when tapped. onDestroy unregisters the receiver and unbinds.
 */
package com.tc.weather;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tc.TCFlurryAgent;
import com.tc.view.TCListView;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSBaseActivity;

import java.util.HashMap;

public class WeatherActivity extends YSBaseActivity {

	/**
	 * Prefix joined with a condition string to form a drawable name that getIdentifier resolves;
	 * this one is used for today's large icon.
	 */
	private static final String WEATHER_ICON_BIG = "weather_big_";

	/**
	 * Prefix for the smaller icon in each forecast row, resolved the same way as WEATHER_ICON_BIG.
	 */
	private static final String WEATHER_ICON_ITEM = "weather_in_";

	private WeatherBaseAdapter weatherBaseAdapter;

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder from WeatherService is cast to WeatherBinder to reach the service object.
			// The field stays null until this point, which is why the receiver and the refresh
			// button both check it.
			weatherService = ((WeatherService.WeatherBinder) service)
					.getWeatherService();

			// The adapter is attached only here because its methods read weatherService.weather
			// and cannot run before the service exists.
			weather_activity_forecast.setAdapter(weatherBaseAdapter);
			refreshUI(true);
			// Redrawing on the newer result is left to the WEATHER_EVENT receiver below.
			weatherService.updateWeather();
		}
	};
	private RelativeLayout weather_activity;
	private ImageView weather_activity_today_icon;
	private TextView weather_activity_today_temperature;
	private WeatherService weatherService;
	private TextView weather_activity_today_info_0;
	private TextView weather_activity_today_info_1;
	private ImageView weather_activity_today_no_weather;
	private TextView weather_activity_today_temperatures;
	private TextView weather_activity_today_wind_diretion;
	private TextView weather_activity_today_humidity;
	private TextView weather_activity_today_spf;
	private TCListView weather_activity_forecast;
	private ImageView ys_action_bar_right_btn;
	private ProgressBar weather_activity_head_progessbar;
	/**
	 * Broadcasts that arrive before the service connects are ignored. The boolean extra
	 * "WEATHER_EVENT" defaults to false, so a broadcast without it shows only the failure footer.
	 */
	private BroadcastReceiver weatherHasUpdatedBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (weatherService != null) {
				refreshUI(intent.getBooleanExtra("WEATHER_EVENT",
						false));
				weather_activity_head_progessbar.setVisibility(View.INVISIBLE);
				ys_action_bar_right_btn.setVisibility(View.VISIBLE);
			}
		}
	};
	private TextView weather_activity_footer;
	/**
	 * Index i pairs with the string array resource weather_bg_i, so this order must match those
	 * resources.
	 */
	private String[] weatherBackgrounds = { "weather_sunny_bg",
			"weather_foggy_bg", "weather_snowy_bg", "weather_cloudy_bg",
			"weather_rainy_bg" };
	/**
	 * Maps each condition string to a background drawable name. A condition listed in more than
	 * one array keeps the later array's name, because put overwrites.
	 */
	private HashMap<String, String> weatherBackgroundHashMap;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.weather_activity);
		// Bound through the application context, so onDestroy must unbind through that same
		// context.
		getApplicationContext().bindService(
				new Intent(this, WeatherService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);
		weatherBackgroundHashMap = new HashMap<String, String>();
		// For example, i = 2 reads the array weather_bg_2 and maps each of its entries to
		// "weather_snowy_bg".
		for (int i = 0; i < weatherBackgrounds.length; i++) {
			String[] strings = getResources().getStringArray(
					getResources().getIdentifier("weather_bg_" + i, "array",
							getPackageName()));
			for (String string : strings) {
				weatherBackgroundHashMap.put(string, weatherBackgrounds[i]);
			}
		}
		ys_action_bar_right_btn = (ImageView) findViewById(R.id.ys_action_bar_right_btn);
		weather_activity_head_progessbar = (ProgressBar) findViewById(R.id.weather_activity_head_progessbar);
		weather_activity = (RelativeLayout) findViewById(R.id.weather_activity);
		weather_activity_today_icon = (ImageView) findViewById(R.id.weather_activity_today_icon);
		weather_activity_today_no_weather = (ImageView) findViewById(R.id.weather_activity_today_no_weather);
		weather_activity_today_temperature = (TextView) findViewById(R.id.weather_activity_today_temperature);
		weather_activity_today_info_0 = (TextView) findViewById(R.id.weather_activity_today_info_0);
		weather_activity_today_info_0.getPaint().setFakeBoldText(true);
		weather_activity_today_info_1 = (TextView) findViewById(R.id.weather_activity_today_info_1);
		weather_activity_today_info_1.getPaint().setFakeBoldText(true);
		weather_activity_today_temperatures = (TextView) findViewById(R.id.weather_activity_today_temperatures);
		weather_activity_today_wind_diretion = (TextView) findViewById(R.id.weather_activity_today_wind_diretion);
		weather_activity_today_humidity = (TextView) findViewById(R.id.weather_activity_today_humidity);
		weather_activity_today_spf = (TextView) findViewById(R.id.weather_activity_today_spf);
		weather_activity_forecast = (TCListView) findViewById(R.id.weather_activity_forecast);
		weather_activity_footer = (TextView) findViewById(R.id.weather_activity_footer);
		// The adapter is created after bindService is called, but onServiceConnected is delivered
		// later on the main thread, so the adapter exists by the time it is attached.
		weatherBaseAdapter = new WeatherBaseAdapter();
		registerReceiver(weatherHasUpdatedBroadcastReceiver, new IntentFilter(
				"WEATHER_EVENT"));
	}

	/**
	 * Lists only the forecast days after the first, since day 0 fills today's header in refreshUI.
	 */
	private class WeatherBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			int count = 0;
			// getCount also shows or hides the footer as a side effect. With 5 days it returns 4.
			// With 1 day it returns 0 but leaves the footer visible. With no data it returns 0 and
			// hides the footer.
			if (weatherService.weather == null
					|| weatherService.weather.getDayWeatherDatas() == null) {
				weather_activity_footer.setVisibility(View.GONE);
			} else {
				weather_activity_footer.setVisibility(View.VISIBLE);
				if (weatherService.weather.getDayWeatherDatas().size() > 1) {
					count = weatherService.weather.getDayWeatherDatas().size() - 1;
				}
			}
			return count;
		}

		@Override
		public Object getItem(int position) {
			// The offset skips today, so row 0 shows day 1.
			return weatherService.weather.getDayWeatherDatas().get(position + 1);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as it is; only a new row is inflated, and its child views
			// are looked up again each time.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.weather_activity_list_item, null);
			}
			ImageView weather_activity_list_item_icon = (ImageView) convertView
					.findViewById(R.id.weather_activity_list_item_icon);
			TextView weather_activity_list_item_week = (TextView) convertView
					.findViewById(R.id.weather_activity_list_item_week);
			weather_activity_list_item_week.getPaint().setFakeBoldText(true);
			TextView weather_activity_list_item_date = (TextView) convertView
					.findViewById(R.id.weather_activity_list_item_date);
			TextView weather_activity_list_item_temperature = (TextView) convertView
					.findViewById(R.id.weather_activity_list_item_temperature);
			WeatherService.DayWeatherData dayWeatherData = (WeatherService.DayWeatherData) getItem(position);
			weather_activity_list_item_icon
					.setImageResource(getResources().getIdentifier(
							WEATHER_ICON_ITEM + dayWeatherData.getCondition(),
							"drawable", getPackageName()));
			weather_activity_list_item_week.setText(dayWeatherData
					.getDayOfWeek());
			weather_activity_list_item_date.setText(dayWeatherData.getDate());
			weather_activity_list_item_temperature.setText(dayWeatherData
					.getLowTemperature()
					+ getString(R.string.weather_degree)
					+ "/"
					+ dayWeatherData.getHighTemperature()
					+ getString(R.string.weather_degree));

			// Even rows get the striped background. Odd rows clear it with 0 so that a recycled
			// view does not keep the stripe from an earlier position.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.weather_item_bg);
			} else {
				convertView.setBackgroundResource(0);
			}

			return convertView;
		}

	}

	/**
	 * When updateStatus is true, every field is redrawn from weatherService.weather. When it is
	 * false, only the footer changes to the failure text and the earlier data stays on screen.
	 */
	private void refreshUI(boolean updateStatus) {
		if (updateStatus) {
			weather_activity.setBackgroundResource(getResources()
					.getIdentifier(
							weatherBackgroundHashMap.get(weatherService.weather
									.getCurrentCondition()), "drawable",
							getPackageName()));
			weather_activity_today_icon.setImageResource(getResources()
					.getIdentifier(
							WEATHER_ICON_BIG
									+ weatherService.weather
											.getCurrentCondition(), "drawable",
							getPackageName()));
			String temp = weatherService.weather.getCurrentTemperature()
					+ getString(R.string.weather_degree);
			// When getCurrentTemperature() adds no characters, temp is just the degree string. In
			// that case the temperature text is hidden and the no-weather image is shown instead.
			if (getString(R.string.weather_degree).equals(temp)) {
				weather_activity_today_temperature.setVisibility(View.GONE);
				weather_activity_today_no_weather.setVisibility(View.VISIBLE);
			} else {
				weather_activity_today_temperature.setText(temp);
				weather_activity_today_temperature.setVisibility(View.VISIBLE);
				weather_activity_today_no_weather.setVisibility(View.GONE);
			}
			// The city name and the condition as translated by getCn, separated by four spaces.
			weather_activity_today_info_0
					.setText(weatherService.weather.getCityName()
							+ "    "
							+ weatherService.getCn(weatherService.weather
									.getCurrentCondition()));
			// The first day entry supplies today's date and its low/high range, for example
			// "20°/28°" when R.string.weather_degree is "°".
			if (weatherService.weather.getDayWeatherDatas() != null
					&& weatherService.weather.getDayWeatherDatas().size() > 0) {
				weather_activity_today_info_1.setText(weatherService.weather
						.getDayWeatherDatas().get(0).getDate()
						+ "    "
						+ weatherService.weather.getWeatherWeek());
				weather_activity_today_temperatures.setText(weatherService.weather
						.getDayWeatherDatas().get(0).getLowTemperature()
						+ getString(R.string.weather_degree)
						+ "/"
						+ weatherService.weather.getDayWeatherDatas().get(0)
								.getHighTemperature()
						+ getString(R.string.weather_degree));
			} else {
				weather_activity_today_temperatures
						.setText(R.string.weather_no_data_now);
			}
			weather_activity_today_wind_diretion
					.setText(weatherService.weather.getCurrentWind());
			weather_activity_today_humidity.setText(weatherService.weather
					.getCurrentHumidity());
			weather_activity_today_spf.setText(weatherService.weather.getSPF());
			// Makes the list call getCount again, which also updates the footer's visibility.
			weatherBaseAdapter.notifyDataSetChanged();
			weather_activity_footer.setText(getString(R.string.weather_data_update_time)
					+ weatherService.weather.getWeatherDate()
					+ "    "
					+ weatherService.weather.getWeatherTime());
		} else {
			weather_activity_footer.setText(R.string.weather_failed);
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(weatherHasUpdatedBroadcastReceiver);
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}

	@Override
	protected void initActionBar() {

		setRightAction(R.drawable.ys_action_bar_refresh,
				NONE, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Taps before the service connects do nothing except log the analytics
						// event below, which fires on every tap.
						if (weatherService != null) {
							weatherService.updateWeather();
							ys_action_bar_right_btn
									.setVisibility(View.INVISIBLE);
							weather_activity_head_progessbar
									.setVisibility(View.VISIBLE);
						}
						TCFlurryAgent.onEvent("WeatherRefresh");
					}
				}, NONE, NONE, null);
	}

}
