/*
 * Reads has_home before setContentView because initActionBar, called from inside it, decides the
 * home action from that flag. The POI fields then come from a PoiItem loaded with the default
 * city, the type extra and the id. The web view loads the intro URL that the item's conf builds.
 */
package com.tc.yuanshi.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.TextView;

import com.tc.ys.sanya.R;
import com.tc.yuanshi.MyWebViewClient;
import com.tc.yuanshi.YSBaseNoMapActivity;
import com.tc.yuanshi.data.item.PoiItem;

/**
 * One POI of the default city (extras poi_id, poi_type as its table name, city_name, has_home,
 * title): name and cost from the city database, address, phone and hours from its conf.xml, and
 * its intro page. has_home adds a home action that returns RESULT_OK, so the opener closes too.
 */
public class PoiActivity extends YSBaseNoMapActivity {
	private boolean has_home;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		has_home = getIntent().getBooleanExtra("has_home", false);
		setContentView(R.layout.poi_activity);

		String title = getIntent().getStringExtra("title");
		// An empty or missing title falls back to the city name extra.
		setTitleText(TextUtils.isEmpty(title) ? getIntent().getStringExtra(YSHtmlActivityNoMapLoadData.KEY_CITY_NAME) : title);

		PoiItem poiItem = new PoiItem();
		// A missing poi_id extra reads as 0.
		poiItem.init(ysApplication, city_id, getIntent().getStringExtra("poi_type"), getIntent().getIntExtra("poi_id", 0));
		((TextView) findViewById(R.id.poi_name)).setText(poiItem.getSLName());
		((TextView) findViewById(R.id.poi_cost)).setText(poiItem.conf.average_cost);
		((TextView) findViewById(R.id.poi_address)).setText(poiItem.conf.address);
		((TextView) findViewById(R.id.poi_phone)).setText(poiItem.conf.phone);
		((TextView) findViewById(R.id.poi_hours)).setText(poiItem.conf.open_close_time);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.setWebViewClient(new MyWebViewClient(this));
		webView.loadUrl(poiItem.conf.getIntroduceUrl(ysApplication, city_id));
	}

	@Override
	protected void initActionBar() {
		if (has_home) {
			// The home icon keeps the button's layout background and adds no second button.
			setRightAction(R.drawable.ys_action_bar_home, NONE, new OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(RESULT_OK);
					finish();
				}
			}, NONE, NONE, null);
		}
	}
}
