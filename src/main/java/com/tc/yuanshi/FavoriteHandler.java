/*
 * Stores favourite points of interest in a local SQLite table, one row per city, type and POI id.
 * Each write method opens the writable database, changes it and closes it; each read method does
 * the same with the readable one, so every call stands alone. getPois flattens a city's favourites
 * into a "type:id," string, newest first. The four-argument hasPoi searches such a string without
 * touching the database, while the three-argument hasPoi queries the table directly.
 */
package com.tc.yuanshi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FavoriteHandler extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "favorite";

    private static final String TABLE_POI = "poi";

    private static final String KEY_ID = "_id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CITY_ID = "city_id";
    private static final String KEY_POI_ID = "poi_id";

    public FavoriteHandler(Context context) {
	// Uses the "favorite" database by default; the second constructor lets another name be given.
	this(context, DATABASE_NAME);
    }

    public FavoriteHandler(Context context, String databaseName) {
	super(context, databaseName, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
	// city_id and poi_id are INTEGER columns, so SQLite converts the numeric strings passed as
	// city_id to integers on insert.
	String CREATE_POI_TABLE = "CREATE TABLE " + TABLE_POI
		+ "(" + KEY_ID + " INTEGER PRIMARY KEY ," + KEY_TYPE
		+ " TEXT , "
		+ KEY_CITY_ID + " INTEGER , " + KEY_POI_ID + " INTEGER ) ";
	db.execSQL(CREATE_POI_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	// Any version change drops the table, and every saved favourite with it, before recreating it.
	db.execSQL("DROP TABLE IF EXISTS " + TABLE_POI);
	onCreate(db);
    }

    public void insertPoi(String city_id, String type, int poi_id) {
	SQLiteDatabase db = this.getWritableDatabase();

	ContentValues values = new ContentValues();
	values.put(KEY_CITY_ID, city_id);
	values.put(KEY_TYPE, type);
	values.put(KEY_POI_ID, poi_id);
	// There is no uniqueness check, so inserting the same favourite twice gives two rows.
	// deletePoi removes all matching rows.
	db.insert(TABLE_POI, null, values);
	db.close();
    }

    public void deletePoi(String city_id, String type, int poi_id) {
	SQLiteDatabase db = this.getWritableDatabase();
	String whereClause = "city_id = ?  AND type = ?  AND poi_id = ?";
	db.delete(TABLE_POI, whereClause, new String[] { city_id, type,String.valueOf(poi_id) });
	db.close();
    }
    
    public boolean hasPoi(String pois,String city_id, String type, int poi_id) {
	// Checks a string built by getPois: "site:12,hotel:3," contains "site:12,". The trailing comma
	// stops id 12 from matching "site:123,". The city_id argument is not used.
	return pois.contains(type+":"+poi_id+",");
    }

    public boolean hasPoi(String city_id, String type, int poi_id) {
	boolean hasPoi=false;
	String selectQuery = "SELECT  * FROM " + TABLE_POI + " WHERE city_id = ? AND type = ? AND poi_id = ?";
	SQLiteDatabase db = this.getReadableDatabase();
	Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(city_id), String.valueOf(type), String.valueOf(poi_id) });
	if (cursor != null) {
	    if(cursor.getCount()>0){
		hasPoi=true;
	    }else{
		hasPoi=false;
	    }
	    cursor.close();
	}
	db.close();
	return hasPoi;
    }
    
    public String getPois(String city_id){
	StringBuffer sb = new StringBuffer();
	// ORDER BY _id DESC puts the most recently inserted rows first.
	String selectQuery = "SELECT  * FROM " + TABLE_POI + " WHERE city_id = ? ORDER BY _id DESC ";
	SQLiteDatabase db = this.getReadableDatabase();
	Cursor cursor = db.rawQuery(selectQuery, new String[] { String.valueOf(city_id) });
	if (cursor != null) {
	    // An empty result leaves the buffer empty, so "" is returned.
	    if(cursor.getCount()>0&&cursor.moveToFirst()){
		int type_index=cursor.getColumnIndex(KEY_TYPE);
		int poi_column_index=cursor.getColumnIndex(KEY_POI_ID);
		do {
		    sb.append(cursor.getString(type_index)).append(":").append(cursor.getInt(poi_column_index)).append(",");
		}while(cursor.moveToNext());
	    }
	    cursor.close();
	}
	db.close();
	return sb.toString();
    }
}
