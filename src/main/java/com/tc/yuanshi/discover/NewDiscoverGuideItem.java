/*
 * One POI named by a guide: its ids, text, segment and image.
 */
package com.tc.yuanshi.discover;

public class NewDiscoverGuideItem {
	public int id;
	public int typeId;
	public String text;
	public int segmentId;
	public String image;
}
