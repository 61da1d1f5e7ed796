/*
 * Posts the lowercased POI type, its id, and incr as 1 to add or 0 to remove, returning whether
 * the status is OK.
 */
package com.tc.yuanshi;

/**
 * Adds or removes one favourite of a POI on the server.
 */
public class YSSetPoiStatus extends YSRequester {
	public boolean request(String poitype, int poiid, boolean increase) {
		parameters.put(POITYPE_PARAM, poitype.toLowerCase());
		parameters.put(POIID_PARAM, poiid);
		parameters.put(INCR_PARAM, increase ? 1 : 0);
		return isStatusOK(requestPost());
	}
}
