package com.tc.weather;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;

// SKELETON: filled by the weather slice (issue 5)
public class WeatherService extends Service {
	public Weather weather;

	public class WeatherBinder extends Binder {
		public WeatherService getWeatherService() {
			return WeatherService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new WeatherBinder();
	}

	public void updateWeather() {
	}

	public String getCn(String condition) {
		return condition;
	}

	public static class Weather {
		public String getCityName() { return null; }
		public String getCurrentCondition() { return null; }
		public String getCurrentTemperature() { return null; }
		public String getCurrentWind() { return null; }
		public String getCurrentHumidity() { return null; }
		public String getSPF() { return null; }
		public String getWeatherDate() { return null; }
		public String getWeatherTime() { return null; }
		public String getWeatherWeek() { return null; }
		public ArrayList<DayWeatherData> getDayWeatherDatas() { return null; }
	}

	public static class DayWeatherData {
		public String getCondition() { return null; }
		public String getDayOfWeek() { return null; }
		public String getDate() { return null; }
		public String getLowTemperature() { return null; }
		public String getHighTemperature() { return null; }
	}
}
