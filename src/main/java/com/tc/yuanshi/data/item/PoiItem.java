/*
 * Holds one point of interest: its database row, its PoiConf details and name formatting. The init
 * overload taking type_id turns it into a table name through the application's map and passes it
 * to the table-name init. That init parses the conf file, reads the matching row from the city
 * database and then stores the formatted cost on conf, which needs lowercost, currency and type
 * loaded first. The name may hold parts joined by "^|^", and the three name getters choose which
 * parts to show.
 */
package com.tc.yuanshi.data.item;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.tc.ys.sanya.R;
import com.tc.yuanshi.YSApplication;

public class PoiItem {

	private static final String TAG = PoiItem.class.getSimpleName();

	public int type_id;
	public String type;
	public int id;
	public int priority;
	public double distance;
	public String name;
	public String text;
	public double lo;
	public double la;
	public float grade;
	public int commentcount;
	public float lowercost;
	public float highercost;
	public String currency;
	public String region;
	public String poi_type;

	public String uri;
	public String flag;
	public PoiConf conf;
	
	public PoiItem() {
		
	}
	
	public PoiItem(String type, int id) {
		this.type = type;
		this.id = id;
	}
	
	/**
	 * Keeps the text before the first "^|^" and after the last one, dropping anything between:
	 * "A^|^B^|^C" gives "A C", and "A^|^B" gives "A B".
	 */
	public String getSLName() {
		String nameStr = name;
		String separator = "^|^";
		if (!TextUtils.isEmpty(nameStr) && nameStr.contains(separator)) {
			int index = nameStr.indexOf(separator);
			int index2 = nameStr.lastIndexOf(separator);
			nameStr = nameStr.substring(0, index) + " " +
					nameStr.substring(index2 + separator.length());
		}
		
		return nameStr;
	}
	
	/**
	 * Same split as getSLName but joins with a line break: "A^|^B^|^C" gives "A\r\nC".
	 */
	public String getRNName() {
		String nameStr = name;
		String separator = "^|^";
		if (!TextUtils.isEmpty(nameStr) && nameStr.contains(separator)) {
			int index = nameStr.indexOf(separator);
			int index2 = nameStr.lastIndexOf(separator);
			nameStr = nameStr.substring(0, index) + "\r\n" +
					nameStr.substring(index2 + separator.length());
		}
		
		return nameStr;
	}
	
	/**
	 * Returns only the text before the first "^|^": "A^|^B" gives "A"; a name without the
	 * separator is returned whole.
	 */
	public String getCHName() {
		String nameStr = name;
		String separator = "^|^";
		if (!TextUtils.isEmpty(nameStr) && nameStr.contains(separator)) {
			int index = nameStr.indexOf(separator);
			nameStr = nameStr.substring(0, index);
		}
		
		return nameStr;
	}
	
	/**
	 * %1$d takes the id and the literal TABLE_NAME is then replaced by the table name: ("Hotel",
	 * 7) gives " SELECT * FROM Hotel WHERE id = '7' ".
	 */
	static final String SQL_FORMAT = " SELECT * FROM TABLE_NAME WHERE id = '%1$d' ";
	public void init(YSApplication ys_application, String city_id, String table_name, int poi_id) {
		id = poi_id;
		type = table_name;
		conf = new PoiConf(table_name, String.valueOf(id));
		conf.parseConfXml(ys_application, city_id);
		
		SQLiteDatabase db  = null;
		String db_full_path = ys_application.getDBPath(city_id);
		db  = SQLiteDatabase.openDatabase(db_full_path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		String sql = String.format(SQL_FORMAT, poi_id).replaceAll("TABLE_NAME", table_name);
		Cursor cursor = db.rawQuery(sql, null);
		// Only the first row is read; if none is found the row fields keep their defaults (zero or
		// null) and the path is logged.
		if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
			name = cursor.getString(cursor.getColumnIndex("name"));
			lo = cursor.getDouble(cursor.getColumnIndex("lo"));
			la = cursor.getDouble(cursor.getColumnIndex("la"));
			grade = cursor.getFloat(cursor.getColumnIndex("grade"));
			commentcount = cursor.getInt(cursor.getColumnIndex("commentcount"));
			lowercost = cursor.getFloat(cursor.getColumnIndex("lowercost"));
			highercost = cursor.getFloat(cursor.getColumnIndex("highercost"));
			currency = cursor.getString(cursor.getColumnIndex("currency"));
			//Table : Restaurant ; Fun ; Hotel ; Site ; Shopping 
			if ("Restaurant".equals(table_name)) {
			} else if ("Fun".equals(table_name)) {
			} else if ("Hotel".equals(table_name)) {
			}else if ("Site".equals(table_name)) {
			}else if ("Shopping".equals(table_name)) {
			}
			cursor.close();
		} else {
			Log.i(TAG, "XXXXXXXXXX " + db_full_path + " ERROR!!!!");
			if (cursor != null) {
				cursor.close();
			}
		}
		
		db.close();
		
		// Has to run after the query, since it reads lowercost and currency from the row.
		conf.average_cost = getAverageCost(ys_application);
	}
	

	
	/**
	 * A negative lowercost gives the "free" string; a positive one gives a label plus the cost
	 * truncated to an int, so 85.6 with currency "CNY" becomes "<label> : 85 CNY"; zero returns
	 * null.
	 */
	public String getAverageCost(Context applicationContext) {
		String result = null;
		if (this.lowercost < 0) {
			result = applicationContext.getString(R.string.free);
		} else if (this.lowercost > 0) {
			String averageStr;
			// Sites use the ticket label; other types use the average label.
			if (this.type.equals("Site")) {
				averageStr = applicationContext.getString(R.string.ticket);
			} else {
				averageStr = applicationContext.getString(R.string.average);
			}
			
			result = String.format("%1$s : %2$d %3$s", averageStr, (int)this.lowercost, this.currency);
			
		}
		return result;
	}
	
	public void init(YSApplication ys_application, String city_id, int type_id, int poi_id) {
		// The table name comes from the application's type map, and type_id is kept on the item.
		String table_name = ys_application.ys_sql_table_item_type_map.get(type_id);
		this.type_id = type_id;
		init(ys_application, city_id, table_name, poi_id);
	}
}
