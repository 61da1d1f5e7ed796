/*
 * Builds a TabHost with two tabs, tagged guide and more, each running its own activity as content
 * under a labelled indicator.
 */
package com.tc.yuanshi.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.tc.ys.sanya.R;

/**
 * The main screen after the start: the guide and more tabs.
 */
public class TabsActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("guide").setIndicator(getString(R.string.guide))
				.setContent(new Intent(this, GuideActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("more").setIndicator(getString(R.string.more))
				.setContent(new Intent(this, MoreActivity.class)));
	}
}
