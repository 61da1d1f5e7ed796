/*
 * Startup screen that prepares local data and then routes the user to the next screen. onCreate
 * copies a bundled "cityguidelist_" asset into the app root if none is there yet. On first launch
 * it extracts the bundled city.zip on a background task and records a preference flag. Once the
 * data is in place, afterUnzip starts and binds CityService and asks for one location fix. When
 * the service connects it initialises downloads, and next() opens TabsActivity or CityActivity.
 * The cityService field is filled on connection and read by both the location listener and next(),
 * so both depend on the binding having completed first.
 */
package com.tc.yuanshi.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFlurryAgent;
import com.tc.TCUtil;
import com.tc.download2.TCDownloadService2;
import com.tc.weather.WeatherService;
import com.tc.weibo.SinaWeibo;
import com.tc.weibo.TencentWeibo;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSBaseActivity;
import com.tc.yuanshi.YSUtil;
import com.tc.yuanshi.city.CityActivity;
import com.tc.yuanshi.city.CityData;
import com.tc.yuanshi.city.CityDownloadUtil;
import com.tc.yuanshi.city.CityService;
import com.tc.yuanshi.record.RecordUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class CompanyActivity extends YSBaseActivity{
	public final static int MSG_INIT_CITY_SUCCESS = 0;
	public final static int MSG_INIT_CITY_FAILED = MSG_INIT_CITY_SUCCESS + 1;

	private TextView copyright, version;

	private CityService cityService;
	private LocationManager locationManager;
	private LocationListener locationListener;
	/**
	 * Folder name under YSUtil.YS_ROOT that receives the extracted city.zip, and also the id
	 * stored as the default city once extraction succeeds.
	 */
	private static final String UNZIP_ID = "32";
	/**
	 * Preference key set to true only after city.zip has been extracted without an IOException, so
	 * extraction runs at most once per successful install.
	 */
	private static final String UNZIP_DEFAULT = "UNZIP_DEFAULT";

	/**
	 * Left empty, so this screen sets up no action bar entries of its own.
	 */
	@Override
	protected void initActionBar() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.company_activity);
		copyright = (TextView) findViewById(R.id.copyright_text);
		copyright.setText(R.string.copyright);
		version = (TextView) findViewById(R.id.version_text);
		version.setText(ysApplication.app_name + " " + ysApplication.app_ver_name);
		YSUtil.initYSPath(this);
		RecordUtil.initDefaultArea();
		SinaWeibo.createInstance(this);
		TencentWeibo.createInstance(this);
		TCFlurryAgent.onEvent("Network", "connectedToNetwork",
				isNetAvailable() ? "YES" : "NO");

		// Copies only the first asset whose name starts with "cityguidelist_", and only when the
		// root folder holds no file with that prefix, so an existing list is never overwritten.
		try {
			AssetManager am = getAssets();
			String[] files = am.list("");
			for (int i = 0; i < files.length; i++) {
				String f = files[i];
				if (f.startsWith("cityguidelist_")) {
					boolean isRootExistList = false;
					File root = new File(ysApplication.getYSRootPath());
					String[] rootFiles = root.list();
					for (int j = 0; j < rootFiles.length; j++) {
						String rf = rootFiles[j];
						if (rf.startsWith("cityguidelist_")) {
							isRootExistList = true;
							break;
						}
					}
					if (!isRootExistList) {
						InputStream is = am.open(files[i]);
						TCUtil.inputStream2File(is,
								ysApplication.getYSRootPath() + files[i]);
					}
					// Stops after the first matching asset whether or not it was copied.
					break;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Activity-private preferences, so the flag is separate from other screens' preferences.
		final SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp.getBoolean(UNZIP_DEFAULT, false)) {
			afterUnzip();
		} else {
			// Extraction reads the whole archive, so it runs off the UI thread behind a progress
			// dialog.
			new AsyncTask<Void, Void, Void>() {
				ProgressDialog p;

				@Override
				protected void onPreExecute() {
					p = new ProgressDialog(CompanyActivity.this);
					// Not cancelable, so the user cannot dismiss the dialog and reach afterUnzip
					// while files are still being written.
					p.setCancelable(false);
					p.setMessage(getString(R.string.unzipping));
					p.show();
				}

				@Override
				protected Void doInBackground(Void... params) {
					try {
						final InputStream zip = getAssets().open("city.zip");
						final ZipInputStream zipInputStream = new ZipInputStream(
								zip);
						ZipEntry zipEntry;
						final int buffer = 8192;
						byte[] b = new byte[buffer];
						while ((zipEntry = zipInputStream.getNextEntry()) != null) {
							String szName = zipEntry.getName();
							// Skips the macOS metadata entries that some archivers add, so they
							// are never written to disk.
							if (szName.contains("__MACOSX")){
								continue;
							}
							// Directory entry names end with a slash; for example "img/" becomes
							// "img" before the folder is created.
							if (zipEntry.isDirectory()) {
								// strip the trailing slash of the directory name
								szName = szName.substring(0,
										szName.length() - 1);
								File folder = new File(YSUtil.YS_ROOT
										+ UNZIP_ID + "/" + szName);
								folder.mkdirs();
							} else {
								final File file = new File(YSUtil.YS_ROOT
										+ UNZIP_ID + "/" + szName);
								// Parents are created here as well because a file entry may come
								// before, or without, its own directory entry.
								File parent = file.getParentFile();
								if(!parent.exists()){
									parent.mkdirs();
								}
								file.createNewFile();
								// get the output stream of the file
								final FileOutputStream fileOutputStream = new FileOutputStream(
										file);
								int len;
								// read the file bytes
								while ((len = zipInputStream.read(b)) != -1) {
									fileOutputStream.write(b, 0, len);
									fileOutputStream.flush();
								}
								fileOutputStream.close();
							}
						}
						zipInputStream.close();
						zip.close();
						// Reached only if every entry was written, so the default city is never
						// set to a partly extracted folder.
						CityDownloadUtil.setDefaultCityId(
								getApplicationContext(), UNZIP_ID);
						
						// The flag is written last, so an IOException anywhere above leaves it
						// false and extraction is retried on the next launch.
						sp.edit().putBoolean(UNZIP_DEFAULT, true).commit();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Runs whether or not extraction succeeded, so startup continues either way.
					p.dismiss();
					afterUnzip();
				}
			}.execute();
		}
	}

	/**
	 * Registers the location listener and starts and binds CityService. If no provider is enabled,
	 * it first offers the location settings screen.
	 */
	private void afterUnzip() {
		locationListener = new LocationListener() {
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}

			// Removes itself on the first non-null fix, so only one location is used. It logs an
			// event when the address-derived city name equals the default city's name.
			public void onLocationChanged(Location location) {
				if (location != null) {
					CompanyActivity.this.locationManager
							.removeUpdates(locationListener);
					float la = (float) location.getLatitude();
					float lo = (float) location.getLongitude();
					String defaultCityId = CityDownloadUtil
							.getDefaultCityId(getApplicationContext());
					if (defaultCityId != null && cityService != null
							&& cityService.downloadDataHashMap != null) {
						CityData currentCityData = (CityData) cityService.downloadDataHashMap
								.get(defaultCityId);
						String cityName = RecordUtil.getHardcodeGoogleAddress(la,
								lo);
						if (currentCityData.name.equals(cityName)) {
							TCFlurryAgent.onEvent("StartWithInCity", "cityname",
									cityName);
						}
					}
				}
			}
		};
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// With no usable provider, either button leads to the service being started. The Settings
		// path does this in onActivityResult when the user returns.
		if (TCUtil.getBestProvider(locationManager) == null) {
			new AlertDialog.Builder(CompanyActivity.this).setTitle(R.string.gps_settings).setMessage(R.string.gps_menu).setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Request code 0. onActivityResult ignores the code and handles any result the
					// same way.
					startActivityForResult(
							new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS),
							0);
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startService(new Intent(CompanyActivity.this,
							CityService.class));
					// Bound through the application context, so the matching unbindService calls
					// below also go through the application context.
					getApplicationContext().bindService(
							new Intent(CompanyActivity.this, CityService.class),
							serviceConnection, Service.BIND_AUTO_CREATE);
				}
			}).show();
		} else {
			startService(new Intent(CompanyActivity.this, CityService.class));
			getApplicationContext().bindService(
					new Intent(CompanyActivity.this, CityService.class),
					serviceConnection, Service.BIND_AUTO_CREATE);
			// Asks for updates at most every 1000 ms with no minimum distance. The listener
			// unregisters after its first fix.
			locationManager.requestLocationUpdates(
					TCUtil.getBestProvider(locationManager), 1000, 0,
					locationListener);
		}
	}

	/**
	 * Re-checks the provider because the user may have left the settings screen without enabling
	 * one. The service is bound either way.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		startService(new Intent(CompanyActivity.this, CityService.class));
		getApplicationContext().bindService(
				new Intent(CompanyActivity.this, CityService.class),
				serviceConnection, Service.BIND_AUTO_CREATE);
		if (TCUtil.getBestProvider(locationManager) != null) {
			locationManager.requestLocationUpdates(
					TCUtil.getBestProvider(locationManager), 1000, 0,
					locationListener);
		}
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Stored so the location listener and next() can read the downloaded city table.
			cityService = ((CityService.CityServiceBinder) service).getCityService();
			// A null root path is treated as storage not being available. The service is stopped,
			// the user is told, and the screen closes.
			if (ysApplication.getTouchChinaRootPath() == null) {
				stopService(new Intent(CompanyActivity.this, CityService.class));
				getApplicationContext().unbindService(serviceConnection);
				Toast.makeText(applicationContext, R.string.media_unmounted,
						Toast.LENGTH_LONG).show();
				finish();
			} else
				cityService
						.initTCDownload(new TCDownloadService2.OnInitTCDownloadListener() {
							@Override
							public void onInitTCDownload(boolean ok) {
								if (ok) {
									CompanyActivity.this.next();
									finish();
								} else {
									new AlertDialog.Builder(
											CompanyActivity.this)
											.setCancelable(false)
											.setMessage(
													R.string.first_bad_net_info)
											.setPositiveButton(
													R.string.goto_setting,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															startActivity(new Intent(
																	Settings.ACTION_SETTINGS));
															finish();
															stopService(new Intent(
																	CompanyActivity.this,
																	CityService.class));
															getApplicationContext().unbindService(serviceConnection);
														}
													}).show();
								}
							}
						});
		}
	};

	/**
	 * Goes to city selection, with the "NO_BACK" extra, when there is no default city or its data
	 * is not downloaded yet. Otherwise it starts the weather service and the tabs screen. It
	 * unbinds at the end in every branch; the service was also started with startService, so
	 * unbinding alone does not stop it.
	 */
	private void next() {
		String defaultCityId = CityDownloadUtil
				.getDefaultCityId(getApplicationContext());
		if (defaultCityId == null) {
			startActivity(new Intent(this, CityActivity.class).putExtra(
					"NO_BACK", true));
		} else {
			CityData currentCityData = (CityData) cityService.downloadDataHashMap
					.get(defaultCityId);
			if (currentCityData.isDownloaded()) {
				startService(new Intent(this, WeatherService.class));
				startActivity(new Intent(this, TabsActivity.class));
				TCFlurryAgent.onEvent("StartCity", "cityname",
						currentCityData.name);
				cityService.pullNotification();
			} else {
				startActivity(new Intent(this, CityActivity.class).putExtra(
						"NO_BACK", true));
			}
		}
		getApplicationContext().unbindService(serviceConnection);
	}

	/**
	 * Empty, so the back key does nothing while startup is in progress.
	 */
	@Override
	public void onBackPressed() {
	}
}
