/*
 * Holds the icon and title views of one ys_items_item row and fills them, either from a YSItem or
 * from a "type:..." string.
 */
package com.tc.yuanshi.data.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSApplication;

public class YSItemsViewHolder {

	public ImageView icon;
	public TextView title;

	public YSItemsViewHolder(View convertView) {
		icon = (ImageView) convertView.findViewById(R.id.icon_image);
		title = (TextView) convertView.findViewById(R.id.title);
	}

	/**
	 * A name found in the traffic map gets the bundled drawable named after its mapped type. Any
	 * other name decodes the icon file path, and a file that cannot be decoded gives a null
	 * bitmap, so no image is shown.
	 */
	public void handle(YSApplication ysApplication, YSItem item) {
		title.setText(item.name);

		if (ysApplication.traffic_name_type_map.containsKey(item.name)) {
			String type = ysApplication.traffic_name_type_map.get(item.name);
			int resId = ysApplication.getApplicationContext().getResources().getIdentifier(type, "drawable", ysApplication.getApplicationContext().getPackageName());
			icon.setImageResource(resId);
		} else {
			Bitmap bm = BitmapFactory.decodeFile(item.icon);
			icon.setImageBitmap(bm);
		}
	}

	/**
	 * Only the text before the first colon is used, both to look up the title and as the drawable
	 * name, so "food:..." gives the food drawable. An unknown drawable name resolves to id 0.
	 */
	public void handle(Context context, YSApplication ysApplication, String item) {

		String type = item.split(":")[0];
		String name = ysApplication.ys_type_name_map.get(type);
		title.setText(name);

		int resId = context.getResources().getIdentifier(type, "drawable", context.getPackageName());
		icon.setImageResource(resId);

	}
}
