/*
 * Loads points of interest for a city from a per-city SQLite database into the public items list,
 * and keeps ids_map in step with it: a map from table name to a "prefix:id,id" string. Call
 * clearItems or one of the init methods first, because that resets items and ids_map, creates
 * ids_map and sets dbPath, and both query methods rely on them. The init methods add placeholder
 * items that hold only id, type and config, and queryItems then fills those from the database.
 * newQuery instead builds fresh items from a UNION over whole tables and sorts them by name. Both
 * query methods open the database lazily and close it when they finish.
 */
package com.tc.yuanshi.data.item;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.tc.yuanshi.YSApplication;
import com.tc.yuanshi.discover.DiscoverSubjectItem;
import com.tc.yuanshi.discover.NewDiscoverGuideItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PoiItems {
    private static final String TAG = PoiItems.class.getSimpleName();

    /**
     * Shared result list: clearItems empties it, the init methods and newQuery add to it, and
     * queryItems and requestItems return this same reference.
     */
    public final List<PoiItem> items = new ArrayList<PoiItem>();
    public String name;
    /**
     * Keyed by capitalized table name, and each value reads "prefix:id1,id2,...". queryItems reads
     * only the part after the colon. It stays null until clearItems first runs.
     */
    public Map<String, StringBuffer> ids_map;
    /**
     * Set true at the start of newQuery and queryItems, and reset just before each closes the
     * database.
     */
    public boolean querying = false;

    private Context context;
    private YSApplication ysApplication;
    private String dbPath;
    /**
     * Opened lazily by getDB and set back to null by closeDB. cursorToPoiItem and modifyPoiType
     * use it directly, so it must be open when they run.
     */
    private SQLiteDatabase db;
    /**
     * Orders items by name using GB2312 bytes, so Chinese names follow GB2312 code order. For the
     * common level-1 characters, that is pinyin order.
     */
    private final Comparator<PoiItem> itemSorter = new Comparator<PoiItem>() {
        public synchronized int compare(String a, String b) {
            try {
                // Names are lower-cased and trimmed first, so "Abc " and "abc" compare as equal.
                byte[] au = a.toLowerCase().trim().getBytes("GB2312");
                byte[] bu = b.toLowerCase().trim().getBytes("GB2312");
                int max = Math.min(au.length, bu.length);
                for (int i = 0; i < max; i++) {
                    int a_ = au[i];
                    int b_ = bu[i];
                    // Java bytes are signed, and adding 256 maps them to 0..255. For example, byte
                    // -80 becomes 176 and sorts after ASCII 'z' (122).
                    if (a_ < 0) a_ += 256;
                    if (b_ < 0) b_ += 256;
                    if (a_ != b_) return a_ - b_;
                }
                // When the common prefix is equal, the shorter name comes first, so "ab" sorts
                // before "abc".
                if (au.length < bu.length) return -1;
                else if (au.length == bu.length) return 0;
                else return 1;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // If the charset is unsupported, every pair compares as equal, so the stable
            // Collections.sort keeps the insertion order.
            return 0;
        }

        public int compare(PoiItem object1, PoiItem object2) {
            return compare(object1.name, object2.name);
        }
    };

    public PoiItems(YSApplication ysApplication, Context context, String name) {
        this.ysApplication = ysApplication;
        this.context = context;
        this.name = name;
    }

    public PoiItems(YSApplication ysApplication, Context context) {
        this.ysApplication = ysApplication;
        this.context = context;
    }

    /**
     * Returns the open handle whatever path is passed, so a new path only takes effect after
     * closeDB. clearItems calls closeDB when the city's path changes.
     */
    private SQLiteDatabase getDB(String dbPath) {
        if (db == null) db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        return db;
    }

    /**
     * Can be called any number of times. Nulling db lets the next getDB reopen the file.
     */
    public void closeDB() {
        if (db != null) {
            db.close();
        }
        db = null;
    }

    /**
     * TABLE_NAME is replaced with the ids_map key and %1$s with the first id. CONDITION_FORMAT
     * adds one OR clause per further id, so ids 3,7 give "... WHERE Hotel.id = '3' OR Hotel.id =
     * '7'".
     */
    static final String SQL_FORMAT = " SELECT TABLE_NAME.id , TABLE_NAME.name , TABLE_NAME.lo , TABLE_NAME.la , TABLE_NAME.region , TABLE_NAME.grade , TABLE_NAME.flag , TABLE_NAME.commentcount , TABLE_NAME.lowercost , TABLE_NAME.highercost , TABLE_NAME.currency FROM TABLE_NAME WHERE TABLE_NAME.id = '%1$s' ";
    static final String CONDITION_FORMAT = " OR TABLE_NAME.id = '%1$s' ";

    /**
     * Every "table_name" is replaced by the table name. The first column therefore carries that
     * name as a literal, which cursorToPoiItem reads as the item type. The region id is joined to
     * Region so the region's name comes back as the last column.
     */
    private static final String SQL_STATEMENT = "SELECT 'table_name' AS tablename , table_name.[id] AS _id , table_name.[name] , table_name.[commentcount] , table_name.[la] , table_name.[lo] , table_name.[grade] , table_name.[lowercost] , table_name.[highercost] , table_name.[currency] , table_name.[flag] , Region.[name] FROM table_name , Region WHERE table_name.[region] = Region.[id] ";

    /**
     * Builds one UNION of SQL_STATEMENT over the given tables, skipping "All" and "Favorite", so
     * ["Hotel","Food"] gives the Hotel query UNION the Food query. Each row becomes a new item,
     * which is appended to items and recorded in ids_map under its type. Needs ids_map and dbPath
     * from clearItems, and returns true whenever it completes.
     */
    public boolean newQuery(YSApplication ys_application, String city_id, List<String> table_names) {
        querying = true;
        this.db = getDB(dbPath);
        StringBuffer sql_sb = new StringBuffer();
        for (String table_name : table_names) {
            if (table_name.equals("All")) continue;
            if (table_name.equals("Favorite")) continue;

            String q_sql = SQL_STATEMENT.replaceAll("table_name", table_name).replaceAll("poi_type", table_name.toLowerCase());

            if (sql_sb.length() == 0) {
                sql_sb.append(q_sql);
            } else {
                sql_sb.append(" UNION ").append(q_sql);
            }
        }

        Cursor cursor = db.rawQuery(sql_sb.toString(), null);
        PoiItem item;

        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                do {
                    // check is false, so each row builds a new PoiItem that replaces any cached
                    // one in poi_map.
                    item = cursorToPoiItem(ys_application, city_id, cursor, false);
                    // The first id for a type starts the entry as "Hotel:3", and later ids are
                    // appended, giving "Hotel:3,7".
                    if (!ids_map.containsKey(item.type)) {
                        String id = item.type + ":" + item.id;
                        ids_map.put(item.type, new StringBuffer(id));
                    } else {
                        StringBuffer sb = ids_map.get(item.type);
                        sb.append("," + item.id);
                    }
                    items.add(item);
                } while (cursor.moveToNext());
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }

        // Sorting runs after all rows are added, so items from different tables end up interleaved
        // by name.
        Collections.sort(items, itemSorter);
        querying = false;
        this.closeDB();

        return true;
    }

    /**
     * Cache of items built by cursorToPoiItem, keyed "type:id". Only release clears it, so it
     * survives clearItems.
     */
    private final Map<String, PoiItem> poi_map = new HashMap<String, PoiItem>();

    /**
     * Reads a row in SQL_STATEMENT column order: table name, id, name, comment count, la, lo,
     * grade, lower and higher cost, currency, flag, region name. With check true and the key
     * already cached, it returns the cached item and ignores the rest of the row. Otherwise it
     * fills and caches a new item, adds type names through modifyPoiType (db must be open) and
     * parses its config for the city.
     */
    public PoiItem cursorToPoiItem(YSApplication ys_application, String city_id, Cursor cursor, boolean check) {
        PoiItem item;

        int cursor_column_index = 0;
        String type = cursor.getString(cursor_column_index++);
        int id = cursor.getInt(cursor_column_index++);

        String poi_key = type + ":" + id;
        if (check && poi_map.containsKey(poi_key)) {
            item = poi_map.get(poi_key);
        } else {
            item = new PoiItem(type, id);
            poi_map.put(poi_key, item);

            item.name = cursor.getString(cursor_column_index++);
            item.commentcount = cursor.getInt(cursor_column_index++);
            item.la = cursor.getDouble(cursor_column_index++);
            item.lo = cursor.getDouble(cursor_column_index++);
            item.grade = cursor.getFloat(cursor_column_index++);
            item.lowercost = cursor.getFloat(cursor_column_index++);
            item.highercost = cursor.getFloat(cursor_column_index++);
            item.currency = cursor.getString(cursor_column_index++);
            item.flag = cursor.getString(cursor_column_index++);
            item.region = cursor.getString(cursor_column_index++);

            this.modifyPoiType(item, item.type);

            item.conf = new PoiConf(item.type, String.valueOf(item.id));
            item.conf.parseConfXml(ys_application, city_id);
            // conf must already exist at this point, because the result is stored on it.
            item.conf.average_cost = item.getAverageCost(ys_application);
        }

        return item;
    }

    /**
     * Empties items and ids_map, creating ids_map on first use, and records the city's database
     * path. poi_map is left untouched.
     */
    public void clearItems(YSApplication ys_application, String city_id) {
        if (ids_map == null) ids_map = new HashMap<String, StringBuffer>();
        ids_map.clear();
        items.clear();

        String db_path = ys_application.getDBPath(city_id);
        // Closing on a path change makes getDB open the new city's file; otherwise getDB would
        // keep the old handle.
        if (dbPath == null || !dbPath.equals(db_path)) {
            dbPath = db_path;
            closeDB();
        }
    }

    /**
     * Capitalizes the first character, so "hotel" becomes "Hotel". An empty type throws
     * StringIndexOutOfBoundsException.
     */
    private String toTableName(String type) {
        String type_A = type.substring(0, 1).toUpperCase();
        String tableName = type_A + type.substring(1);
        return tableName;
    }

    /**
     * Parses pois of the form "type:id,id;type:id". For example, "hotel:3,7;food:5" gives ids_map
     * {Hotel="hotel:3,7", Food="food:5"} and three placeholder items, each with only id, type and
     * config set, for queryItems to fill.
     */
    public Map<String, StringBuffer> initItems(YSApplication ys_application, String city_id, String pois) {

        clearItems(ys_application, city_id);

        // A string of length 0 or 1 adds nothing, and the emptied map is returned.
        if (pois.length() > 1) {
            String[] items_array = pois.split(";");
            for (int i = 0; i < items_array.length; i++) {
                String type_ids = items_array[i];
                String type = type_ids.split(":")[0];
                // A segment without a colon throws ArrayIndexOutOfBoundsException at index 1, and
                // a non-numeric id makes parseInt throw.
                String[] ids = type_ids.split(":")[1].split(",");

                String tableName = toTableName(type);
                for (int j = 0; j < ids.length; j++) {

                    // A duplicate id is appended again and produces a second placeholder item.
                    if (!ids_map.containsKey(tableName)) {
                        String id = type + ":" + ids[j];
                        ids_map.put(tableName, new StringBuffer(id));
                    } else {
                        StringBuffer sb = ids_map.get(tableName);
                        sb.append("," + ids[j]);
                    }

                    PoiItem poiItem = new PoiItem();
                    poiItem.id = Integer.parseInt(ids[j]);
                    poiItem.type = tableName;
                    poiItem.conf = new PoiConf(poiItem.type, ids[j]);
                    poiItem.conf.parseConfXml(ys_application, city_id);
                    items.add(poiItem);
                }
            }
        }

        return ids_map;
    }

    /**
     * Works like the string form, but the table name comes from each subject's type_id through the
     * map in the application given to the constructor. The subject's content is stored as the item
     * text, and the ids_map prefix is the lower-cased table name.
     */
    public Map<String, StringBuffer> initItems(YSApplication ys_application, String city_id, ArrayList<DiscoverSubjectItem> subject_items) {

        clearItems(ys_application, city_id);

        for (DiscoverSubjectItem discoverSubjectItem : subject_items) {
            String tableName = ysApplication.ys_sql_table_item_type_map.get(discoverSubjectItem.type_id);

            if (!ids_map.containsKey(tableName)) {
                String id = tableName.toLowerCase() + ":" + discoverSubjectItem.id;
                ids_map.put(tableName, new StringBuffer(id));
            } else {
                StringBuffer sb = ids_map.get(tableName);
                sb.append("," + discoverSubjectItem.id);
            }

            PoiItem poiItem = new PoiItem();
            poiItem.id = discoverSubjectItem.id;
            poiItem.type_id = discoverSubjectItem.type_id;
            poiItem.type = tableName;
            poiItem.text = discoverSubjectItem.content;
            poiItem.conf = new PoiConf(poiItem.type, String.valueOf(discoverSubjectItem.id));
            poiItem.conf.parseConfXml(ys_application, city_id);
            items.add(poiItem);
        }

        return ids_map;
    }

    /**
     * Same steps as the subject form, applied to guide items, with the guide's text copied to each
     * item.
     */
    public Map<String, StringBuffer> initNewItems(YSApplication ys_application, String city_id, ArrayList<NewDiscoverGuideItem> guide_items) {
        clearItems(ys_application, city_id);

        for (NewDiscoverGuideItem guideItem : guide_items) {
            String tableName = ysApplication.ys_sql_table_item_type_map.get(guideItem.typeId);

            if (!ids_map.containsKey(tableName)) {
                String id = tableName.toLowerCase() + ":" + guideItem.id;
                ids_map.put(tableName, new StringBuffer(id));
            } else {
                StringBuffer sb = ids_map.get(tableName);
                sb.append("," + guideItem.id);
            }

            PoiItem poiItem = new PoiItem();
            poiItem.id = guideItem.id;
            poiItem.type_id = guideItem.typeId;
            poiItem.type = tableName;
            poiItem.text = guideItem.text;
            poiItem.conf = new PoiConf(poiItem.type, String.valueOf(guideItem.id));
            poiItem.conf.parseConfXml(ys_application, city_id);
            items.add(poiItem);
        }

        return ids_map;
    }

    /**
     * Clears only the poi_map cache; items and ids_map are kept.
     */
    public void release() {
        poi_map.clear();
    }

    /**
     * For table Hotel and id 3, the replacements give HotelType, HotelTypeMap and its hotel column
     * (from "poi_type"). The query then selects every HotelType name linked to Hotel 3.
     */
    private static final String TYPE_SQL_STATEMENT_FORMAT = "SELECT table_nameType.[name] FROM table_name , table_nameType , table_nameTypeMap WHERE table_name.[id] = %1$d AND table_name.[id] = table_nameTypeMap.[poi_type] AND table_nameTypeMap.[type] = table_nameType.[id] ";

    /**
     * Appends each matched type name to poi_type, separated by commas, such as "Spa,Resort". If no
     * rows match, poi_type is left unchanged.
     */
    private void modifyPoiType(PoiItem item, String table_name) {

        String sql_ = String.format(TYPE_SQL_STATEMENT_FORMAT, item.id).replaceAll("table_name", table_name).replaceAll("poi_type", table_name.toLowerCase());
        Cursor c = db.rawQuery(sql_, null);
        if (c != null) {
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    do {
                        if (item.poi_type == null) {
                            item.poi_type = c.getString(0);
                        } else {
                            item.poi_type += "," + c.getString(0);
                        }
                    } while (c.moveToNext());
                }
            }
            c.close();
        }
    }

    /**
     * Fills the placeholders made by an init method. For each ids_map entry, it runs one query on
     * that table covering all its ids, matches each row to an item by type and id, and copies
     * columns by name. It then computes the average cost and appends type names. It uses the
     * city's path only if dbPath was never set, and returns items after closing the database.
     */
    public List<PoiItem> queryItems(YSApplication ys_application, String city_id) {
        querying = true;

        if (dbPath == null) dbPath = ys_application.getDBPath(city_id);
        this.db = getDB(dbPath);

        PoiItem item;
        Set<Map.Entry<String, StringBuffer>> entrySet = ids_map.entrySet();
        for (Map.Entry<String, StringBuffer> entry : entrySet) {
            StringBuffer sb = entry.getValue();
            String key = entry.getKey();

            // Only the part after the colon is used, so "hotel:3,7" yields ids 3 and 7 whatever
            // the prefix is.
            String[] ids = sb.toString().split(":")[1].split(",");

            StringBuffer sql_sb = null;
            for (int i = 0; i < ids.length; i++) {
                if (i == 0) {
                    sql_sb = new StringBuffer(String.format(SQL_FORMAT, ids[i]));
                } else {
                    sql_sb.append(String.format(CONDITION_FORMAT, ids[i]));
                }
            }

            // The replacement runs after all ids are appended, because CONDITION_FORMAT also
            // contains TABLE_NAME.
            String sql = sql_sb.toString().replaceAll("TABLE_NAME", key);
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                        // getItem scans items linearly, so this loop costs rows times items.
                        item = getItem(key, id);
                        if (item == null) {
                            Log.e(TAG, "XXXXXXXXXXXXXX" + id);
                        }

                        item.type = key;
                        item.name = cursor.getString(cursor.getColumnIndex("name"));
                        item.lo = cursor.getDouble(cursor.getColumnIndex("lo"));
                        item.la = cursor.getDouble(cursor.getColumnIndex("la"));
                        item.grade = cursor.getFloat(cursor.getColumnIndex("grade"));
                        item.flag = cursor.getString(cursor.getColumnIndex("flag"));
                        item.commentcount = cursor.getInt(cursor.getColumnIndex("commentcount"));
                        item.lowercost = cursor.getFloat(cursor.getColumnIndex("lowercost"));
                        item.highercost = cursor.getFloat(cursor.getColumnIndex("highercost"));
                        item.currency = cursor.getString(cursor.getColumnIndex("currency"));
                        // Computed after the cost fields above have been copied.
                        item.conf.average_cost = item.getAverageCost(ys_application);
                        modifyPoiType(item, item.type);
                    } while (cursor.moveToNext());

                    cursor.close();
                }
            } else {
                Log.i(TAG, "XXXXXXXXXX " + dbPath + " ERROR!!!!");
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        querying = false;
        this.closeDB();

        return items;
    }

    /**
     * Returns the first item whose type and id both match, or logs and returns null. The type
     * match is case-sensitive, so "Hotel" does not match "hotel".
     */
    public PoiItem getItem(String type, int id) {
        PoiItem item = null;
        for (Iterator<PoiItem> iterator = items.iterator(); iterator.hasNext(); ) {
            item = iterator.next();
            if (item.type.equals(type) && item.id == id) {
                return item;
            }
        }
        Log.i(TAG, "XXXXXXXXXX " + type + " " + id + " ERROR!!!!");
        return null;
    }

    /**
     * Returns the current list as it is; no query runs.
     */
    public List<PoiItem> requestItems(YSApplication ys_application, String city_id, ArrayList<DiscoverSubjectItem> subject_items) {

        return items;
    }

}
