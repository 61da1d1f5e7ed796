/*
 * Base screen for activities without a map that tracks the city data held by CityService. The
 * service is bound in onCreate, and once connected the subclass hook onCityServiceBind runs with
 * cityService set. A receiver registered for CITY_DATA_CHANGED forwards every such broadcast to
 * onCityDataChanged, and onResume sends that broadcast either when the default city differs from
 * the stored id or when the current city was among the entries unzipped. Back leads to an exit
 * prompt whose OK finishes and stops the weather and city services.
 */
package com.tc.yuanshi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.tc.weather.WeatherService;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.city.CityService;

public abstract class YSMainNoMapActivity extends YSBaseNoMapActivity {
	private static final int SHOW_DIALOG_ID_EXIT = 1000;
	private static final String CITY_DATA_CHANGED = "CITY_DATA_CHANGED";
	/**
	 * Stays null until the binding connects, so readers must check it first.
	 */
	protected CityService cityService;
	private ProgressDialog progressDialog;
	private String currentCityId;
	private BroadcastReceiver onCityDataChangedBroadcastReceiver;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast holds only if CityService returns its CityServiceBinder when bound.
			cityService = ((CityService.CityServiceBinder) service)
					.getCityService();
			onCityServiceBind();
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		// If the default city changed, the new id is stored and a broadcast sent without looking
		// at pending unzips.
		if (currentCityId.equals(CityDownloadUtil
				.getDefaultCityId(YSMainNoMapActivity.this))) {
			if (cityService != null && !cityService.wait4unzip.isEmpty()) {
				progressDialog.show();
				cityService.unzipUpdates(new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// Broadcast only if the current city was unzipped; with a queue of A and B
						// while the city is C, nothing is sent but the queue is still cleared.
						if (cityService.wait4unzip.contains(currentCityId)) {
							sendBroadcast(new Intent(CITY_DATA_CHANGED));
						}
						cityService.wait4unzip.clear();
						progressDialog.dismiss();
					}
				});
			}
		} else {
			currentCityId = CityDownloadUtil
					.getDefaultCityId(YSMainNoMapActivity.this);
			sendBroadcast(new Intent(CITY_DATA_CHANGED));
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		progressDialog = new ProgressDialog(this,
				ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the user waits until handleMessage dismisses it.
		progressDialog.setCancelable(false);

		// Bound through the application context, so onDestroy must unbind through that same
		// context.
		getApplicationContext().bindService(
				new Intent(this, CityService.class), serviceConnection,
				Context.BIND_AUTO_CREATE);

		currentCityId = CityDownloadUtil
				.getDefaultCityId(YSMainNoMapActivity.this);

		onCityDataChangedBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				onCityDataChanged();
			}
		};

		registerReceiver(onCityDataChangedBroadcastReceiver, new IntentFilter(
				CITY_DATA_CHANGED));
	}

	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		if (SHOW_DIALOG_ID_EXIT == id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(getString(R.string.alert_exit_text))
					.setCancelable(false)
					.setPositiveButton(getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
									stopService(new Intent(
											YSMainNoMapActivity.this,
											WeatherService.class));
									stopService(new Intent(
											YSMainNoMapActivity.this,
											CityService.class));
								}
							})
					.setNegativeButton(getString(android.R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Back never finishes directly; only the dialog's OK does.
	 */
	public void onBackPressed() {
		showDialog(SHOW_DIALOG_ID_EXIT);
	}

	protected void onDestroy() {
		unregisterReceiver(onCityDataChangedBroadcastReceiver);
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}

	protected abstract void onCityServiceBind();

	/**
	 * Runs on each CITY_DATA_CHANGED broadcast: after a city switch or after the current city's
	 * data was unzipped.
	 */
	protected abstract void onCityDataChanged();
}
