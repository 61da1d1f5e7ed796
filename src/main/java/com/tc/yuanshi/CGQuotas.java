/*
 * Fetches city-guide data from a REST endpoint and parses the XML reply with a pull parser.
 * getCGPriority reads the "points" text for a guide and point type and caches it in
 * SharedPreferences, so a failed or empty reply falls back to the last stored value. getCGQuotas
 * reads comma-separated id lists from category tags into a map keyed by the capitalised category
 * name. Both methods put their query values into the inherited parameters map and call request,
 * which sets the URL. Both also record any "status" and "error" text in public fields.
 */
package com.tc.yuanshi;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CGQuotas extends YSRequester {

    /**
     * status and error are only assigned when a reply has those tags, so otherwise they keep the
     * values from an earlier call.
     */
    public String status;
    public String error;

    public String getCGPriority(String restPath, String cgid, String pointtype) {
	String priority = "";
	boolean fromRest = false;
	// For example, restPath "cgPoints", cgid "7" and pointtype "site" give the key
	// "cgpoints_7_site". That key names both the preferences file and the entry within it.
	String key = restPath + "_" + cgid + "_" + pointtype;
	key = key.toLowerCase();
	SharedPreferences sp = ysApplication.getSharedPreferences(key, Context.MODE_PRIVATE);

	parameters.put(CGID_PARAM, cgid);
	parameters.put(POINTTYPE_PARAM, pointtype);
	HttpEntity entity = request(restPath);

	if (entity != null) {

	    try {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		int eventType;
		InputStream inputStream = entity.getContent();
		xpp.setInput(inputStream, "utf-8");

		eventType = xpp.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
		    switch (eventType) {
		    case XmlPullParser.START_TAG:
			String name = xpp.getName();
			// The root element named after restPath carries no data and is skipped.
			if (restPath.equals(name)) {
			    break;
			} else if ("status".equals(name)) {
			    status = xpp.nextText();
			    break;
			} else if ("error".equals(name)) {
			    error = xpp.nextText();
			    break;
			} else if ("points".equals(name)) {
			    priority = xpp.nextText();
			    // "0=0" is treated as no priority, so the empty string is what gets stored and
			    // returned.
			    if ("0=0".equals(priority)) {
				priority = "";
			    }

			    // commit writes synchronously, so the cached value is in place before the method
			    // returns.
			    SharedPreferences.Editor e = sp.edit();
			    e.putString(key, priority);
			    e.commit();

			    // Marks that the server supplied a value, even an empty one, so the cache is not
			    // read below.
			    fromRest = true;
			    break;
			}
			break;
		    case XmlPullParser.END_TAG:
			break;
		    }

		    eventType = xpp.next();
		}
		inputStream.close();
	    } catch (XmlPullParserException e) {
		Log.e(restPath, "parse items", e);
	    } catch (FileNotFoundException e) {
		Log.e(restPath, "parse items", e);
	    } catch (IOException e) {
		Log.e(restPath, "parse items", e);
	    }

	}

	// fromRest is false when the entity is null, the reply has no points tag, or parsing failed
	// before reaching it. In those cases the last cached value is returned, or "" if none was ever
	// stored.
	if (!fromRest) {
	    priority = sp.getString(key, "");
	}
	return priority;
    }

    public Map<String, List<String>> getCGQuotas(String restPath, String cgid) {
	Map<String, List<String>> quotas = new HashMap<String, List<String>>();

	parameters.put(CGID_PARAM, cgid);
	HttpEntity entity = request(restPath);

	if (entity != null) {

	    try {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();

		int eventType;
		InputStream inputStream = entity.getContent();
		xpp.setInput(inputStream, "utf-8");

		eventType = xpp.getEventType();

		// container and inner name
		while (eventType != XmlPullParser.END_DOCUMENT) {
		    switch (eventType) {
		    case XmlPullParser.START_TAG:
			String name = xpp.getName();
			if (restPath.equals(name)) {
			    break;
			} else if ("status".equals(name)) {
			    status = xpp.nextText();
			    break;
			} else if ("error".equals(name)) {
			    error = xpp.nextText();
			    break;
			} else if (!restPath.substring("cg".length()).equals(name) && ("site".equals(name) || "restaurant".equals(name) || "shopping".equals(name) || "fun".equals(name) || "hotel".equals(name))) {
			    String str = xpp.nextText();
			    // Empty text adds no entry, and a repeated tag replaces the earlier list for that
			    // category.
			    if (!TextUtils.isEmpty(str)) {
				String table_name = toTableName(name);
				String[] sa = str.split(",");
				// For example, "12,34" becomes ["12","34"]. Arrays.asList returns a fixed-size
				// list backed by the array, so callers cannot add or remove ids.
				List<String> ids = Arrays.asList(sa);
				quotas.put(table_name, ids);
			    }
			}
		    // The category branch falls through to here and breaks, which has the same effect as
		    // breaking inside it.
		    case XmlPullParser.END_TAG:
			break;
		    default:
			break;
		    }

		    eventType = xpp.next();
		}
		inputStream.close();

	    } catch (XmlPullParserException e) {
		Log.e(restPath, "parse items", e);
	    } catch (FileNotFoundException e) {
		Log.e(restPath, "parse items", e);
	    } catch (IOException e) {
		Log.e(restPath, "parse items", e);
	    }

	}

	return quotas;
    }

    private String toTableName(String type) {
	// Capitalises only the first letter, so "hotel" becomes "Hotel"; an empty string would throw.
	return type.substring(0, 1).toUpperCase() + type.substring(1);
    }

    @Override
    public void init(YSApplication ysApplication, Context context, String tag) {
	super.init(ysApplication, context, tag);
    }

    public HttpEntity request(String method) {
	// The inherited url field is set, and GUIDEAPP_PARAM is removed from the shared parameters
	// map, before requestGet runs.
	url = "https://api.example/restsvcs/" + method;
	parameters.remove(GUIDEAPP_PARAM);
	return super.requestGet();
    }
}
