/*
 * Loads one point of interest's display details from a conf.xml file under a folder built from the
 * city id, the lowercased type and the id, and builds paths to its intro HTML pages. parseConfXml
 * reads the file in a single pull-parser pass and fills the public fields as matching tags appear.
 * Inside a card element, child tags are collected by name into taxiCardHashMap until the closing
 * card tag. Every path comes from getConfRoot, so type and id must be set through the constructor
 * before any parse or path call.
 */
package com.tc.yuanshi.data.item;

import android.text.TextUtils;
import android.util.Log;

import com.tc.yuanshi.YSApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PoiConf {
	
	private static final String TAG = PoiConf.class.getSimpleName();

	public String type;
	public String id;
	public String icon;
	public List<String> album = new ArrayList<String>();
	public List<String> video = new ArrayList<String>();
	public String html_content;
	public String average_cost;
	public String open_close_time = "";
	public String address = "";
	public String phone = "";
	public String exit_entrance = "";
	public String like = "";
	public String nearby = "";
	public String other_tip = "";
	public String address_filepath;
	public String introduce_filepath;
	public HashMap<String, String> taxiCardHashMap;
	public String web_site;
	public String web_site_url;
	
	public PoiConf(String type, String id) {
		this.type = type;
		this.id = id;
	}
	
	public void parseConfXml(YSApplication ys_application, String city_id) {
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			String xmlRootPath = getConfRoot(ys_application, city_id);
			String xmlFilename = xmlRootPath + "conf.xml";
			InputStream inputStream = new FileInputStream(xmlFilename);
			xpp.setInput(inputStream, "utf-8");

			int eventType = xpp.getEventType();
			// True only between a card start tag and its end tag; it routes unrecognised tags into
			// the card map.
			boolean isCard = false;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {

				} else if (eventType == XmlPullParser.START_TAG) {
					String tag_name = xpp.getName();
					if ("conf".equals(tag_name)) {

					} else if ("icon".equals(tag_name)) {
						// The icon tag's content is not read; the icon is always the fixed
						// icon.jpg next to conf.xml, given as a file URL.
						icon = "file://" + xmlRootPath + "icon.jpg";
					} else if ("album".equals(tag_name)) {

					} else if ("img".equals(tag_name)) {
						// A missing url attribute adds an empty string, so video and album stay
						// the same length and index i in each refers to the same img.
						String img_video = xpp.getAttributeValue(null, "url");
						if (img_video == null) {
							video.add("");
						} else {
							video.add(img_video);
							
						}
						// nextText moves the parser past this element, so the url attribute has to
						// be read before this call.
						album.add(xpp.nextText());
					} else if ("like".equals(tag_name)) {
						like = xpp.nextText();
					} else if ("nearby".equals(tag_name)) {
						nearby = xpp.nextText();
					} else if ("summary".equals(tag_name)) {
						html_content = xpp.nextText();
					} else if ("item".equals(tag_name)) {
						// The item's icon attribute picks which field the element text fills;
						// icons not listed here are skipped.
						String icon = xpp.getAttributeValue(null, "icon");
						if (icon.equals("location.png")) {
							this.address = xpp.nextText();
						} else if (icon.equals("tel.png")) {
							this.phone = xpp.nextText();
						} else if (icon.equals("time.png")) {
							this.open_close_time = xpp.nextText();
						} else if (icon.equals("website.png")) {
							this.web_site_url = xpp.getAttributeValue(null, "url");
							if (!TextUtils.isEmpty(this.web_site_url)
									&& !this.web_site_url.startsWith("http")) {
								if (this.web_site_url.contains("www")) {
									this.web_site_url = "http://" + this.web_site_url;
								}
								
							}
							// Read after the url attribute because nextText leaves the start tag.
							this.web_site = xpp.nextText();

						} else if (icon.equals("traffic.png")) {
							this.exit_entrance = xpp.nextText();
						}
					} else if("card".equals(tag_name)) {
						// A fresh map is made for each card tag, so a later card replaces an
						// earlier one.
						taxiCardHashMap = new HashMap<String, String>();
						isCard = true;
					} else if(isCard) {
						taxiCardHashMap.put(tag_name, xpp.nextText());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String tag_name = xpp.getName();
					if("card".equals(tag_name)) {
						isCard = false;
					}
				}
				eventType = xpp.next();
			}
			
			inputStream.close();
		} catch (XmlPullParserException e) {
			// On any parse or I/O error the error is logged and fields keep whatever was read
			// before the failure.
			Log.e(TAG, "parse items", e);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "parse items", e);
		} catch (IOException e) {
			Log.e(TAG, "parse items", e);
		}
	}
	
	public String getAddressPath(YSApplication ys_application, String city_id) {
		return getIntroRoot(ys_application, city_id) + "address.html";
	}

	
	public String getIntroducePath(YSApplication ys_application, String city_id) {
		// A "Site" uses guide.html; every other type uses introduce.html.
		if (this.type.equals("Site")) {
			return getIntroRoot(ys_application, city_id) + "guide.html";
		} else {
			return getIntroRoot(ys_application, city_id) + "introduce.html";
		}
	}
	
	public String getIntroduceUrl(YSApplication ys_application, String city_id) {
		return "file://" + getIntroducePath(ys_application, city_id);
	}
	
	private String getIntroRoot(YSApplication ys_application, String city_id) {
		return getConfRoot(ys_application, city_id) + "intro" + File.separator;
	}
	
	private String getConfXmlFilePath(YSApplication ys_application, String city_id) {
		return getConfRoot(ys_application, city_id) + "conf.xml";
	}
	
	private String getConfRoot(YSApplication ys_application, String city_id) {
		// With root R, city "sy", type "Hotel" and id "12" this gives R + "sy/hotel/12/" (using
		// the platform separator).
		return ys_application.getYSRootPath() + city_id
				+ File.separator + type.toLowerCase() + File.separator
				+ id + File.separator;
	}
}
