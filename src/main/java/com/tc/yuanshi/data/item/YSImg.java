/*
 * One picture in an item's album: its thumbnail, an optional title and the full image.
 */
package com.tc.yuanshi.data.item;

public class YSImg {
	public String thumb;
	public String title;
	public String img;
}
