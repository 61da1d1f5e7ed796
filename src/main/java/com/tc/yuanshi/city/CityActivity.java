/*
 * Binds CityService through the application context. Once the service's download list is
 * initialised, it copies the cities into cityDatas and shows them with a CityAdapter. Row buttons
 * carry their CityData as tag and toggle between stop and start. Every change goes through
 * refresh, which redraws and keeps redrawing on a timer while any city is active. onDestroy
 * removes the timer and unbinds.
 */
package com.tc.yuanshi.city;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tc.download2.TCDownloadData2;
import com.tc.download2.TCDownloadService2;
import com.tc.weather.WeatherService;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.activity.TabsActivity;

import java.util.ArrayList;

/**
 * The city list. A row's button starts a download or an update, or stops a running or waiting
 * one; tapping a downloaded city makes it the default. With NO_BACK (no screen behind it) that
 * opens TabsActivity.
 */
public class CityActivity extends YSBaseActivity {
	/**
	 * Milliseconds between redraws while a city is active.
	 */
	private static final int REFRESH_DELAY = 500;

	private CityService cityService;
	private ListView city_list;
	private CityAdapter cityAdapter;
	private ArrayList<CityData> cityDatas = new ArrayList<CityData>();
	private boolean isNoBack;
	private Handler handler = new Handler();

	// Redraws the rows while any city downloads, waits or unzips.
	private Runnable refreshRunnable = new Runnable() {
		@Override
		public void run() {
			cityAdapter.notifyDataSetChanged();
			for (CityData cityData : cityDatas) {
				// Reposts itself only when some city is active and not paused, so the timer stops
				// by itself once every download finishes or pauses.
				if (!cityData.isPaused() && (cityData.isDownloading() || cityData.isUnzipping() || cityData.isWaiting())) {
					handler.postDelayed(this, REFRESH_DELAY);
					return;
				}
			}
		}
	};

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CityData cityData = (CityData) v.getTag();
			// Only an unpaused city that is downloading or waiting is stopped; every other state
			// calls start.
			if (!cityData.isPaused() && (cityData.isDownloading() || cityData.isWaiting())) {
				cityData.stop();
			} else {
				cityData.start();
			}
			refresh();
		}
	};

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cityService = ((CityService.CityServiceBinder) service).getCityService();
			cityService.initTCDownload(new TCDownloadService2.OnInitTCDownloadListener() {
				@Override
				public void onInitTCDownload(boolean isOK) {
					// Runs on the main thread once the list is read, whether or not isOK is true;
					// when it is false the map may be empty and the list shows no rows.
					for (TCDownloadData2 tcDownloadData2 : cityService.downloadDataHashMap.values()) {
						cityDatas.add((CityData) tcDownloadData2);
					}
					cityAdapter = new CityAdapter(getLayoutInflater(), cityService, cityDatas, onClickListener);
					city_list.setAdapter(cityAdapter);
					refresh();
				}
			});
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isNoBack = getIntent().getBooleanExtra("NO_BACK", false);
		setContentView(R.layout.city_activity);
		city_list = (ListView) findViewById(R.id.city_list);
		city_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CityData cityData = cityDatas.get(position);
				// Rows not yet downloaded ignore taps.
				if (cityData.isDownloaded()) {
					CityDownloadUtil.setDefaultCityId(CityActivity.this, cityData.id);
					if (isNoBack) {
						// Without a screen behind, the weather service and the main tabs start
						// here before this screen closes.
						startService(new Intent(CityActivity.this, WeatherService.class));
						startActivity(new Intent(CityActivity.this, TabsActivity.class));
					}
					finish();
				}
			}
		});
		// Bound through the application context, so onDestroy must unbind through the same
		// context.
		getApplicationContext().bindService(new Intent(this, CityService.class), serviceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void initActionBar() {
		setTitleText(getString(R.string.city_list));
		if (!isNoBack) {
			setLeftAction(R.drawable.ys_action_bar_back, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			}, NONE, NONE, null);
		}
	}

	private void refresh() {
		// Removing a pending run first keeps only one timer chain alive, however often refresh is
		// called.
		handler.removeCallbacks(refreshRunnable);
		refreshRunnable.run();
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(refreshRunnable);
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}
}
