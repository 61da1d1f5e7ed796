/*
 * Adapts the itemList of a YSItems to a list view. Each item gets one row, inflated from
 * ys_items_item and drawn by YSItemsViewHolder.
 */
package com.tc.yuanshi.data.item;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSApplication;

public class YSItemsAdapter extends BaseAdapter {

	private Context context;
	private YSApplication ysApplication;
	/**
	 * The list is read on every call, so changes appear once the adapter is told that its data
	 * changed.
	 */
	private YSItems items;

	public YSItemsAdapter(Context context, YSApplication ysApplication, YSItems items) {
		this.ysApplication = ysApplication;
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return items.itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are list positions, not item ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		YSItemsViewHolder holder = null;
		// A new row gets a holder stored as its tag, and a recycled row reuses that holder, so
		// findViewById runs only once per view.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.ys_items_item, null);
			holder = new YSItemsViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (YSItemsViewHolder) convertView.getTag();
		}

		YSItem item = (YSItem) getItem(position);
		holder.handle(ysApplication, item);
		return convertView;
	}

}
