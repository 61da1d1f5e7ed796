/*
 * Mutable value for one footprint record, filled in one step by a constructor that takes every
 * field, in field order.
 */
package com.tc.yuanshi.record;

/**
 * One footprint row, in the column order of RecordUtil.RECORD_DB_NAMES after the id.
 */
public class RecordData {
	/** Same city and same day as the record before it in the list. */
	public boolean isSameCityAsPre;
	public int id;
	public String cityName;
	/** Seconds; getRecordCitys puts the city's record count here. */
	public int createDate;
	public float la;
	public float lo;
	/**
	 * Numeric POI type, as produced by RecordUtil.poiType2PoiTypeId from a type name.
	 */
	public int poiTypeId;
	public int poiId;
	public String locInfo;
	public String content;
	/**
	 * RecordMainActivity stores an empty string here for a newly written record.
	 */
	public String sharedTo;
	/**
	 * Path of the record's own copy of its picture, or an empty string when the record has none.
	 */
	public String imageName;
	/**
	 * An int flag; RecordMainActivity saves RecordUtil.RECORD_DB_FALSE, and a saved record reads
	 * back as isdraft = 0.
	 */
	public int isDraft;
	/**
	 * The comment type passed to RecordMainActivity in COMMENT_TYPE.
	 */
	public int type;
	public int archived;

	/**
	 * Parameters follow the field order, so cursor columns can be passed straight through;
	 * swapping two of the float or int arguments still compiles.
	 */
	public RecordData(boolean isSameCityAsPre, int id, String cityName, int createDate, float la, float lo, int poiTypeId, int poiId,
			String locInfo, String content, String sharedTo, String imageName, int isDraft, int type, int archived) {
		this.isSameCityAsPre = isSameCityAsPre;
		this.id = id;
		this.cityName = cityName;
		this.createDate = createDate;
		this.la = la;
		this.lo = lo;
		this.poiTypeId = poiTypeId;
		this.poiId = poiId;
		this.locInfo = locInfo;
		this.content = content;
		this.sharedTo = sharedTo;
		this.imageName = imageName;
		this.isDraft = isDraft;
		this.type = type;
		this.archived = archived;
	}
}
