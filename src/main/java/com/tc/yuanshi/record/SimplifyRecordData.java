/*
 * Plain holder for one map footprint: its id, coordinates, the number of records it stands for and
 * its x and y, all set together by the constructor.
 */
package com.tc.yuanshi.record;

/**
 * A footprint on the map: where it is and how many records it stands for.
 */
public class SimplifyRecordData {
	public int id;
	public float la;
	public float lo;
	public int count;
	public int x;
	public int y;

	public SimplifyRecordData(int id, float la, float lo, int count, int x, int y) {
		this.id = id;
		this.la = la;
		this.lo = lo;
		this.count = count;
		this.x = x;
		this.y = y;
	}
}
