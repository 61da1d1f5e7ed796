/*
 * Wraps the analytics agent's event and session calls in static methods that log each event and
 * its payload, and catch any exception by logging it, so a reporting failure never reaches the
 * caller.
 */
package com.tc;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class TCFlurryAgent {
	public static void onEvent(String eventid) {
		try {
			Log.i("FlurryAgent", eventid);
			FlurryAgent.onEvent(eventid);
		}
		catch (Exception e) {
			Log.i("FlurryAgent", "onEvent", e);
		}
	}

	/**
	 * Builds a one-entry map from param and value and hands it to the map overload, so both event
	 * paths share its logging and exception handling.
	 */
	public static void onEvent(String eventid, String param, String value) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(param, value);
		onEvent(eventid, map);
	}

	public static void onEvent(String eventid, Map<String, String> map) {
		try {
			Log.i("FlurryAgent", eventid + " , " + map.toString());
			FlurryAgent.onEvent(eventid, map);
		}
		catch (Exception e) {
			Log.i("FlurryAgent", "onEvent", e);
		}
	}

	public static void onStartSession(Context context, String flurry_id) {
		try {
			FlurryAgent.onStartSession(context, flurry_id);
		}
		catch (Exception e) {
			Log.i("FlurryAgent", "onStartSession", e);
		}
	}

	public static void onEndSession(Context context) {
		try {
			FlurryAgent.onEndSession(context);
		}
		catch (Exception e) {
			Log.i("FlurryAgent", "onEndSession", e);
		}
	}
}
