/*
 * The host's part of running the app under Robolectric (what Android itself does on a device):
 * it creates the services that bindService asks for, runs the main looper until the app has done
 * what was asked, and reads what a screen shows.
 */
package com.tc.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tc.weather.WeatherService;
import com.tc.yuanshi.activity.CompanyActivity;
import com.tc.yuanshi.city.CityService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

public class Host {
	public static CityService cityService;
	public static WeatherService weatherService;

	/**
	 * A device with its storage mounted, its location on, and CityService and WeatherService ready for bindService.
	 */
	public static Application start() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		cityService = bind(app, CityService.class);
		weatherService = bind(app, WeatherService.class);
		return app;
	}

	public static <T extends Service> T bind(Application app, Class<T> serviceClass) {
		Intent intent = new Intent(app, serviceClass);
		// Android creates a service only when something binds to it. This instead builds the
		// service up front and registers its binder for bindService.
		T service = Robolectric.buildService(serviceClass, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
		return service;
	}

	/**
	 * Runs the main looper (and lets background tasks work) until the condition holds; fails after
	 * 20 seconds.
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * Waits until the AsyncTasks started so far by execute() have run (they run one after another), then runs
	 * what they posted to the main looper.
	 */
	public static void drainTasks() throws Exception {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				return null;
			}
		}.execute().get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches CompanyActivity and runs the app until it asks for the next screen; returns that screen's Intent. */
	public static Intent launch() throws Exception {
		Robolectric.buildActivity(CompanyActivity.class).setup();
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = nextStarted()) != null);
		return next[0];
	}

	/** The next activity the app asked for, or null. */
	public static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The texts of the visible TextViews of a screen, in layout order. */
	public static List<String> visibleTexts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
