/*
 * Plain data holder with public fields and no behaviour.
 */
package com.tc.yuanshi.discover;

import java.util.ArrayList;

/**
 * One guide of a city: its page (uri, relative to the city folder) and the POIs it names.
 */
public class NewDiscoverGuide {
	public String id;
	public String title;
	public String uri;
	/**
	 * The list is final and created empty, so entries are added to it in place; a guide that names
	 * no POIs keeps it empty.
	 */
	public final ArrayList<NewDiscoverGuideItem> newDiscoverGuideItems = new ArrayList<NewDiscoverGuideItem>();
}
