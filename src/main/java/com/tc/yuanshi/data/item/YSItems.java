/*
 * Reads the item list for one content type from an XML file under an id's folder into itemList,
 * which YSItemsAdapter displays. The type is set by a constructor, either directly or through the
 * application's type map, and it fixes both the folder and the file name. init(id) then parses the
 * file: each item tag becomes a YSItem with absolute paths, and each img tag attaches to the most
 * recent item.
 */
package com.tc.yuanshi.data.item;

import android.content.Context;
import android.util.Log;

import com.tc.yuanshi.YSApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class YSItems {

	private static final String TAG = YSItems.class.getSimpleName();

	private Context context;
	private YSApplication ysApplication;

	public final List<YSItem> itemList = new ArrayList<YSItem>();

	public YSItems() {
	}

	public YSItems(YSApplication ysApplication, Context context) {
		this.ysApplication = ysApplication;
		this.context = context;
	}

	public YSItems(YSApplication ysApplication, Context context, int type_id) {
		this(ysApplication, context);
		this.type_id = type_id;
		this.type = ysApplication.ys_items_type_map.get(type_id);
	}

	public YSItems(YSApplication ysApplication, Context context, String type) {
		this(ysApplication, context);
		this.type = type;
	}

	private String type;
	private int type_id;

	/**
	 * For example, root "/r/12/traffic/" and type "traffic" give "/r/12/traffic/traffic.xml".
	 */
	public String getTypeXMLFilename(String xmlRootPath) {
		return xmlRootPath + type + ".xml";
	}

	/**
	 * Made of the application's root path, then the id and the type as folders, ending with a
	 * separator.
	 */
	public String getTypeXMLRootPath(int id) {
		return ysApplication.getYSRootPath() + id + File.separator + type + File.separator;
	}

	/**
	 * Appends to itemList without clearing it, so calling it twice duplicates the items. XML,
	 * file, I/O and number errors are logged, and items read up to that point are kept.
	 */
	public void init(int id) {

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();

			String xmlRootPath = getTypeXMLRootPath(id);
			String xmlFilename = getTypeXMLFilename(xmlRootPath);

			InputStream stream = new FileInputStream(xmlFilename);
			xpp.setInput(stream, "utf-8");

			int eventType;
			YSItem ysItem = null;

			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_DOCUMENT) {
				} else if (eventType == XmlPullParser.START_TAG) {

					String name = xpp.getName();
					if ("city".equals(name)) {
					} else if ("item".equals(name)) {
						ysItem = new YSItem();
						ysItem.id = Integer.parseInt(xpp.getAttributeValue(null, "id"));
						ysItem.name = xpp.getAttributeValue(null, "name");
						ysItem.type = xpp.getAttributeValue(null, "type");

						String url = xpp.getAttributeValue(null, "url");
						if (url.startsWith(type + "/")) {
							url = url.substring((type + "/").length());
						}
						ysItem.url = "file://" + xmlRootPath + url;
						ysItem.icon = xmlRootPath + xpp.getAttributeValue(null, "icon");

						// Album items remain the current ysItem, so the img tags that follow fill
						// their album, but they are not added to the list.
						if (!"album".equals(ysItem.type)) {
							itemList.add(ysItem);
						}
					} else if ("img".equals(name)) {
						YSImg ysImg = new YSImg();
						ysImg.thumb = xpp.getAttributeValue(null, "thumb");
						ysImg.title = xpp.getAttributeValue(null, "title");
						// nextText returns the tag's text, which is the image path, and moves the
						// parser to the end tag.
						ysImg.img = xpp.nextText();

						ysItem.album.add(ysImg);
					}
				}
				eventType = xpp.next();
			}
			stream.close();
		} catch (XmlPullParserException e) {
			Log.e(TAG, "parse items", e);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "parse items", e);
		} catch (IOException e) {
			Log.e(TAG, "parse items", e);
		} catch (NumberFormatException e) {
			Log.e(TAG, "parse items", e);
		}
	}

	/**
	 * Empties the list so init can fill it again.
	 */
	public void release() {
		itemList.clear();
	}

}
