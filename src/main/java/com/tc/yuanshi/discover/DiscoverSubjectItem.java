/*
 * Plain holder for one discover subject: its id, type id and content text.
 */
package com.tc.yuanshi.discover;

public class DiscoverSubjectItem {
	public int id;
	public int type_id;
	public String content;
}
