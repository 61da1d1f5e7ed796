/*
 * Switches one ListView among three adapters and uses the current adapter as the screen's state:
 * the rows adapter, an ArrayAdapter of guide titles, or a YSItemsAdapter of items. Taps are
 * dispatched by which adapter is showing, and back swaps to the rows adapter. The city name and
 * guides are reloaded when the city service binds or the city data changes.
 */
package com.tc.yuanshi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.tc.weather.WeatherActivity;
import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSMainNoMapActivity;
import com.tc.yuanshi.city.CityActivity;
import com.tc.yuanshi.city.CityData;
import com.tc.yuanshi.city.CityService;
import com.tc.yuanshi.data.item.YSItem;
import com.tc.yuanshi.data.item.YSItems;
import com.tc.yuanshi.data.item.YSItemsAdapter;
import com.tc.yuanshi.data.item.YSStringArrayAdapter;
import com.tc.yuanshi.discover.NewDiscoverGuide;

import java.util.ArrayList;

/**
 * The guide tab: the rows of guide_array in one list. "guides" and the item rows ("type:type_id")
 * show their entries in the same list, and back returns to the rows; weather and city open their
 * screens.
 */
public class GuideActivity extends YSMainNoMapActivity implements OnItemClickListener {
	private ListView guide_list;
	private YSStringArrayAdapter guide_adapter;
	private String city_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_activity);

		guide_adapter = new YSStringArrayAdapter(this, ysApplication, "guide");
		guide_list = (ListView) findViewById(R.id.guide_list);
		guide_list.setOnItemClickListener(this);
		showRows();
	}

	/**
	 * The title is set only once reload has read the city name; before that the layout's title
	 * stays.
	 */
	private void showRows() {
		guide_list.setAdapter(guide_adapter);
		if (city_name != null) {
			setTitleText(city_name);
		}
	}

	/**
	 * Reads the default city's name and guides again, then shows the rows.
	 */
	private void reload() {
		// Looks the default city up in the service's map by city_id, so the service must be bound
		// and its list read.
		city_name = ((CityData) cityService.downloadDataHashMap.get(city_id)).name;
		cityService.loadNewDiscoverGuides();
		showRows();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Order matters: the items adapter is checked first, then any adapter that is not the rows
		// one, which can only be the guide titles.
		if (guide_list.getAdapter() instanceof YSItemsAdapter) {
			Intent intent = new Intent(this, HtmlActivity.class);
			intent.putExtra(HtmlActivity.KEY_URL, ((YSItem) parent.getItemAtPosition(position)).url);
			startActivity(intent);
		} else if (guide_list.getAdapter() != guide_adapter) {
			Intent intent = new Intent(this, YSHtmlActivityNoMapLoadData.class);
			// Position indexes newDiscoverGuides directly because the titles were built from that
			// list in the same order; reload replaces the list but also returns to the rows, so
			// the two stay in step while titles show.
			intent.putExtra(YSHtmlActivityNoMapLoadData.CURRENT_GUIDE_ID, CityService.newDiscoverGuides.get(position).id);
			intent.putExtra(YSHtmlActivityNoMapLoadData.KEY_CITY_NAME, city_name);
			startActivity(intent);
		} else {
			// Rows are "type" or "type:type_id"; only item rows reach sa[1].
			String[] sa = ((String) parent.getItemAtPosition(position)).split(":");
			if ("weather".equals(sa[0])) {
				startActivity(new Intent(this, WeatherActivity.class));
			} else if ("city".equals(sa[0])) {
				startActivity(new Intent(this, CityActivity.class));
			} else if ("guides".equals(sa[0])) {
				ArrayList<String> titles = new ArrayList<String>();
				for (NewDiscoverGuide guide : CityService.newDiscoverGuides) {
					titles.add(guide.title);
				}
				guide_list.setAdapter(new ArrayAdapter<String>(this, R.layout.ys_items_item, R.id.title, titles));
				setTitleText(ysApplication.ys_type_name_map.get(sa[0]));
			} else {
				// An item row: "traffic:1" lists the items of type id 1.
				YSItems items = new YSItems(ysApplication, this, Integer.parseInt(sa[1]));
				// city_id must be numeric, since it is parsed as an int.
				items.init(Integer.parseInt(city_id));
				guide_list.setAdapter(new YSItemsAdapter(this, ysApplication, items));
				setTitleText(ysApplication.ys_type_name_map.get(sa[0]));
			}
		}
	}

	/**
	 * From a list of entries back returns to the rows; from the rows it asks before exiting.
	 */
	@Override
	public void onBackPressed() {
		if (guide_list.getAdapter() != guide_adapter) {
			showRows();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void initActionBar() {
	}

	@Override
	protected void onCityServiceBind() {
		reload();
	}

	@Override
	protected void onCityDataChanged() {
		// The service may not be bound yet; onCityServiceBind reloads then.
		if (cityService != null) {
			reload();
		}
	}
}
