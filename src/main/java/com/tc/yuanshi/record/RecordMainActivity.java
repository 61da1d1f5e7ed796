/*
 * The activity binds CityService through the application context in onCreate and unbinds in
 * onDestroy; the connection sets cityService, and the action bar's confirm button calls save only
 * while it is set. onCreate fills the editor from the intent and keeps the picture path only if
 * the file exists. save loads the POI through PoiItem to get coordinates and an address, copies
 * the picture through RecordUtil, writes the row with RecordUtil.record2DB, broadcasts the outcome
 * and then finishes.
 */
package com.tc.yuanshi.record;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;

import com.tc.TCUtil;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSBaseNoMapActivity;
import com.tc.yuanshi.YSBitmapUtil;
import com.tc.yuanshi.city.CityData;
import com.tc.yuanshi.city.CityService;
import com.tc.yuanshi.data.item.PoiItem;

/**
 * Writes one record (extras COMMENT_TYPE, COMMENT_POI_ID, COMMENT_POI_TYPE as a type name,
 * RECORD_CONTENT, RECORD_PIC): the text is edited here; saving stores it with a copy of the
 * picture and broadcasts EVENT_DO_RECORD_DONE. Saving waits for the bound CityService.
 */
public class RecordMainActivity extends YSBaseNoMapActivity {
	/**
	 * Null until onServiceConnected and again after a disconnect; save dereferences it, so the
	 * button checks it first.
	 */
	private CityService cityService;
	private EditText record_content;
	/**
	 * Path of the picture to attach, or null when no path was given or the file is missing.
	 */
	private String record_pic;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// With the reference cleared, the confirm button ignores taps until the service
			// reconnects.
			cityService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder must be a CityService.CityServiceBinder, or this cast throws.
			cityService = ((CityService.CityServiceBinder) service).getCityService();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The binding is made on the application context, so onDestroy must unbind with the same
		// context and connection object.
		getApplicationContext().bindService(new Intent(this, CityService.class), serviceConnection, Context.BIND_AUTO_CREATE);
		setContentView(R.layout.record_main_activity);

		record_content = (EditText) findViewById(R.id.record_content);
		// A missing RECORD_CONTENT extra leaves the editor empty.
		record_content.setText(getIntent().getStringExtra("RECORD_CONTENT"));
		record_pic = getIntent().getStringExtra("RECORD_PIC");
		// Only an existing file is previewed, scaled to 120 by 120; otherwise the path is dropped
		// so that save stores no picture.
		if (record_pic != null && TCUtil.fileExists(record_pic)) {
			((ImageView) findViewById(R.id.record_pic)).setImageBitmap(YSBitmapUtil.getBitmapFromFile(record_pic, 120, 120));
		} else {
			record_pic = null;
		}
	}

	@Override
	protected void onDestroy() {
		getApplicationContext().unbindService(serviceConnection);
		super.onDestroy();
	}

	/**
	 * The record is placed at the POI, in the default city, with its own copy of the picture.
	 */
	private void save() {
		// A missing type or POI id defaults to 0.
		int type = getIntent().getIntExtra("COMMENT_TYPE", 0);
		// The POI type arrives as a name and becomes the numeric id used in both the row and the
		// broadcast; the guide test finds a "restaurant" share under poitypeid 2.
		int poi_type_id = RecordUtil.poiType2PoiTypeId(getIntent().getStringExtra("COMMENT_POI_TYPE"));
		int poi_id = getIntent().getIntExtra("COMMENT_POI_ID", 0);
		PoiItem poiItem = new PoiItem();
		// PoiItem is initialised for the current city_id (held by the base activity) so that its
		// coordinates and address can be stored with the record.
		poiItem.init(ysApplication, city_id, poi_type_id, poi_id);
		// An empty name marks a record without a picture; otherwise RecordUtil.pickPicFromFile
		// makes the record's own copy, which the guide test finds under RecordUtil.RECORD_ROOT.
		String image_name = record_pic == null ? "" : RecordUtil.pickPicFromFile(this, record_pic);
		// The city name is read from the service's download map, which is why saving needs the
		// bound service; the coordinates are narrowed to float, and the record is stored as not a
		// draft, with an empty sharedTo and archived set to 0.
		RecordUtil.record2DB(cityService, ((CityData) cityService.downloadDataHashMap.get(city_id)).name, (float) poiItem.la, (float) poiItem.lo,
				poi_type_id, poi_id, poiItem.conf.address, record_content.getText().toString(), "", image_name, RecordUtil.RECORD_DB_FALSE, type, 0);

		// The broadcast carries the numeric POI type id, not the name that was received.
		Intent intent = new Intent("EVENT_DO_RECORD_DONE");
		intent.putExtra("COMMENT_TYPE", type);
		intent.putExtra("COMMENT_POI_TYPE", poi_type_id);
		intent.putExtra("COMMENT_POI_ID", poi_id);
		intent.putExtra("IS_DRAFT", RecordUtil.RECORD_DB_FALSE);
		sendBroadcast(intent);
		// The activity finishes only after the row is written and the broadcast is sent.
		finish();
	}

	@Override
	protected void initActionBar() {
		setRightAction(R.drawable.ys_action_bar_sure, NONE, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps before the service is bound do nothing, and nothing is queued for later.
				if (cityService != null) {
					save();
				}
			}
		}, NONE, NONE, null);
	}
}
