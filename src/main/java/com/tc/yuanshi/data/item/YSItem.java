/*
 * One entry of a city's item list, with its page URL, icon and album pictures.
 */
package com.tc.yuanshi.data.item;

import java.util.ArrayList;
import java.util.List;

public class YSItem {
	public int id;
	public String name;
	public String type;
	public String url;
	public String icon;
	/**
	 * The list is final and starts empty, so callers add pictures to it; an item without pictures
	 * keeps it empty.
	 */
	public final List<YSImg> album = new ArrayList<YSImg>();
}
