/*
 * Shows a string-array resource, chosen by a tag, as list rows. YSItemsViewHolder draws each row
 * from its "type:..." entry.
 */
package com.tc.yuanshi.data.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSApplication;

public class YSStringArrayAdapter extends BaseAdapter {

	private Context context;
	private YSApplication ysApplication;
	private String[] string_array;

	public YSStringArrayAdapter(Context context, YSApplication ysApplication, String tag) {
		this.ysApplication = ysApplication;
		this.context = context;
		
		// Tag "food" loads the array named food_array. An unknown name gives id 0, and
		// getStringArray then throws Resources.NotFoundException.
		int array_id = context.getResources().getIdentifier(tag + "_array", "array", context.getPackageName());
		string_array = context.getResources().getStringArray(array_id);
	}

	@Override
	public int getCount() {
		return string_array.length;
	}

	@Override
	public Object getItem(int position) {
		return string_array[position];
	}

	@Override
	public long getItemId(int position) {
		// Row ids are list positions.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		YSItemsViewHolder holder = null;
		// Rows are recycled as in YSItemsAdapter: a new row stores its holder as its tag, and a
		// reused row takes it back.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ys_items_item, null);
			holder = new YSItemsViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (YSItemsViewHolder) convertView.getTag();
		}

		String item = (String) getItem(position);
		holder.handle(context, ysApplication, item);
		return convertView;
	}
}
