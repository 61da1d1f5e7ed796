/*
 * Reads one POI's type, id, and favourite and share counts; the opt getters give an empty string
 * or 0 for missing keys instead of throwing.
 */
package com.tc.yuanshi;

import org.json.JSONObject;

/**
 * One entry of the poiquota answer.
 */
public class YSPoi {
	public final String poitype;
	public final int poiid;
	public final int favorite;
	public final int share;

	public YSPoi(JSONObject json) {
		poitype = json.optString("poitype");
		poiid = json.optInt("poiid");
		favorite = json.optInt("favorite");
		share = json.optInt("share");
	}
}
