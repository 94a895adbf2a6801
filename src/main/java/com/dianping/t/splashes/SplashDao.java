/*
 * Stores splash records in one SQLite table through the BaseDao helper, creating the table when
 * the database is created and, if it is missing, on every open. Each public method opens its own
 * database handle, runs one statement or query, and closes the handle before returning, so callers
 * keep no connection between calls. Reads turn cursor rows into Splash objects by column name.
 * Writes build ContentValues from a Splash without the _id column. The row field is shared by all
 * write methods and holds the result of the most recent one.
 */
package com.dianping.t.splashes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dianping.t.dao.BaseDao;

import java.io.File;
import java.util.ArrayList;

public class SplashDao extends BaseDao {

	private static final String TABLE_NAME = "splashes_table";
	private long row;//影响的记录数
	/**
	 * IF NOT EXISTS lets onOpen run this statement on every open without failing once the table
	 * exists.
	 */
	private static final String CREATE_TB_SQL =  
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("  
                    + Splash.FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + Splash.FIELD_SPLASH_ID + " INTEGER,  "
                    + Splash.FIELD_IMAGE_URL + " VARCHAR(120),  "  
                    + Splash.FIELD_BEGIN_TIME + " INTEGER,  "  
                    + Splash.FIELD_END_TIME + " INTEGER,  "
                    + Splash.FIELD_FILE_NAME + " VARCHAR(120), "
                    + Splash.FIELD_CITY + " VARCHAR(120)"  
                    + ")";
	
	public SplashDao( Context context){
		// Database name and version come from BaseDao's static getters.
		super(context ,BaseDao.getDBName(),null,BaseDao.getDBVersion());
	}
	
	public SplashDao( Context context, String name, SQLiteDatabase.CursorFactory factory,  
            int version) {
		super(context, name, factory, version);
	}
	
	@Override
    public void onCreate(SQLiteDatabase db) {  
        db.execSQL(CREATE_TB_SQL);  
	}  

	@Override
	public void onOpen(SQLiteDatabase db) {
        // The CREATE statement needs a writable handle, so a read-only one is swapped for a
        // writable database first.
        SQLiteDatabase dbt = db;  
        if (db.isReadOnly()) {  
            dbt = getWritableDatabase();  
        }  
        // onCreate runs only when the database file is first created, so running the statement
        // here adds the table to a file that already existed without it.
        dbt.execSQL(CREATE_TB_SQL);
        super.onOpen(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Makes no schema changes and keeps existing rows; the table is ensured in onOpen instead.
        if (db.isReadOnly()) {  
            getWritableDatabase();  
        }  
		
	}
	
	//从数据库中读取到数据并存至Entity中
	private Splash getEntity(Cursor cursor) { 
		// Columns are found by name, so column order in the query does not matter; the cursor must
		// already sit on a valid row.
		Splash splash = new Splash(
				  cursor.getInt(cursor.getColumnIndex(Splash.FIELD_ID)),
				  cursor.getInt(cursor.getColumnIndex(Splash.FIELD_SPLASH_ID)),
				  cursor.getString(cursor.getColumnIndex(Splash.FIELD_IMAGE_URL)),
				  cursor.getInt(cursor.getColumnIndex(Splash.FIELD_BEGIN_TIME)),
				  cursor.getInt(cursor.getColumnIndex(Splash.FIELD_END_TIME)),
				  cursor.getString(cursor.getColumnIndex(Splash.FIELD_FILE_NAME)),
				  cursor.getString(cursor.getColumnIndex(Splash.FIELD_CITY))
				);
		return splash;
	}

	//将数据存至ContentValues中
	private ContentValues getContentValues(Splash splash) {
		// _id is left out, so insert lets SQLite assign it and update leaves it unchanged.
		ContentValues cv = new ContentValues();
		cv.put(Splash.FIELD_SPLASH_ID, splash.getSplashId());
		cv.put(Splash.FIELD_IMAGE_URL, splash.getImageUrl());
		cv.put(Splash.FIELD_BEGIN_TIME, splash.getBeginTime());
		cv.put(Splash.FIELD_END_TIME, splash.getEndTime());
		cv.put(Splash.FIELD_FILE_NAME, splash.getFileName());
		cv.put(Splash.FIELD_CITY, splash.getCityid());
		return cv;
	}

	public long insert(Splash splash) {
		SQLiteDatabase db = this.getWritableDatabase();  
		row = 0;
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		row = db.insert(TABLE_NAME, null, getContentValues(splash));
		db.close();
		return row;
	}
	
	public long insert(ArrayList<Splash> splashes) {
		SQLiteDatabase db = this.getWritableDatabase();  
		row = 0;
		for(int i =0; i <splashes.size(); i++){
			// Adds up the row ids returned, with -1 for each failed insert, so the result is not a
			// row count: inserting rows that get ids 5 and 6 returns 11.
			row += db.insert(TABLE_NAME, null, getContentValues(splashes.get(i)));
		}
		db.close();
		return row;
	}

	public ArrayList<Splash> selectAll() {
		ArrayList<Splash> rInfoList = new ArrayList<Splash>();
		SQLiteDatabase db = this.getReadableDatabase();
		//在该表中按照start time 降序排列取出
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null,
				null, Splash.FIELD_BEGIN_TIME + " DESC");
	    if(cursor != null && cursor.getCount() > 0)
	    	cursor.moveToFirst();
	    cursor.moveToFirst();
		// Reads every row from first to last; an empty table gives an empty list.
		while (cursor.isAfterLast() == false) {
			rInfoList.add(getEntity(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return rInfoList;
	}
	
	//查询符合条件, 开始时间降序排列取最新的一张
	public Splash selectCurrentSplash(long time, String cityid) {
		Splash splashResult = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// The time is written into the SQL as a number and the city is bound as an argument; both
		// bounds are strict, so with begin 100 and end 200, time 150 matches but time 200 does
		// not.
		String where= Splash.FIELD_CITY + " = ? and " +  Splash.FIELD_BEGIN_TIME + " < " + time + " and " + Splash.FIELD_END_TIME + " > " + time;
		String[] whereValue = { cityid };
		Cursor cursor = db.query(TABLE_NAME, null, where ,whereValue , null,
				null, Splash.FIELD_BEGIN_TIME + " DESC ," + Splash.FIELD_SPLASH_ID + " DESC ");
		if(cursor == null || cursor.getCount() < 0){
			cursor.close();
			db.close();
			return null;
		}
		// Only the first row is read; when nothing matches, null is returned.
		if(cursor != null && cursor.getCount() > 0){
		   cursor.moveToFirst(); 
		   splashResult = getEntity(cursor);
		}
		cursor.close();
		db.close();
		return splashResult;
		
	}

	//获得总记录数
	public int getRowSum() {
		int sum=0;
		SQLiteDatabase db = this.getReadableDatabase();
		// count(*) yields a single row whose first column is the total.
		Cursor cursor = db.rawQuery("select count(*) from " + TABLE_NAME,null);
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			sum = cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return sum;
	}

	public Splash get(int id) {
		Splash splashResult = null;
		SQLiteDatabase db = this.getReadableDatabase();
		String where=Splash.FIELD_ID + " = ?";
		String[] whereValue = { Integer.toString(id) };
		Cursor cursor = db.query(TABLE_NAME, null, where ,whereValue , null,
				null, null);
		// Returns null unless exactly one row has this _id.
		if(cursor == null || cursor.getCount() != 1){
			cursor.close();
			db.close();
			return null;
		}
		if(cursor != null && cursor.getCount() > 0)
		  cursor.moveToFirst();
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			splashResult = getEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return splashResult;
	}
	
	public Splash getBySplashIdAndCityId(int splashid, int cityid) {
		Splash splashResult = null;
		SQLiteDatabase db = this.getReadableDatabase();
		// Both values are bound as strings, so city 1 is passed as "1" and is compared with the
		// stored City text.
		String where=Splash.FIELD_SPLASH_ID + " = ? and " + Splash.FIELD_CITY + " = ?";
		String[] whereValue = { Integer.toString(splashid), Integer.toString(cityid) };
		Cursor cursor = db.query(TABLE_NAME, null, where ,whereValue , null,
				null, null);
		if(cursor == null){
			cursor.close();
			db.close();
			return null;
		}
		if(cursor != null && cursor.getCount() > 0)
		  cursor.moveToFirst();
		cursor.moveToFirst();
		// If several rows share the splash id and city, the last one read is returned; no match
		// gives null.
		while (cursor.isAfterLast() == false) {
			splashResult = getEntity(cursor);
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return splashResult;
	}

	public long delete(int id) {
		SQLiteDatabase db = this.getWritableDatabase(); 
		row = 0;
		String where=Splash.FIELD_ID + " = ?";
		String[] whereValue = { Integer.toString(id)};
		row = db.delete(TABLE_NAME, where, whereValue);
		db.close();
		return row;
	}
	
	public long delete(Splash t) {
		SQLiteDatabase db = this.getWritableDatabase(); 
		row = 0;
		String where = Splash.FIELD_ID+ " = ?";
		// t must carry a non-null id, that is, come from a database read; unboxing a null id
		// throws NullPointerException.
		String[] whereValue = { Integer.toString(t.getId())};
		row = db.delete(TABLE_NAME, where, whereValue);
		db.close();
		return row;
	}
	
	public long deleteUselessData(ArrayList<Splash> splashes, String cityid) {
		SQLiteDatabase db = this.getWritableDatabase(); 
		row = 0;
		// The kept splash ids are joined into a NOT IN list: ids 3 and 7 give "City = ? and
		// SplashId not in ( 3 , 7)".
		String where= Splash.FIELD_CITY + " = ? and " +  Splash.FIELD_SPLASH_ID + " not in ( ";
		String[] whereValue = { cityid };
		String idTemp = "";
		if(splashes != null && !splashes.isEmpty()){
			for(int i = 0; i < splashes.size() ; i ++){
				if(i == 0)
				  idTemp += splashes.get(i).getSplashId();
				else
				  idTemp += " , " + splashes.get(i).getSplashId();
			}
		}
		where += idTemp + ")";
		// Finds every row of this city whose splash id is not in the list, then deletes each one
		// by _id and removes its image file.
		Cursor cursor = db.query(TABLE_NAME, null, where ,whereValue , null,
				null, null);
		Splash splashTemp;
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();		
		}
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			splashTemp = getEntity(cursor);
			String whereSp = Splash.FIELD_ID+ " = ?";
			String[] whereValueSp = { Integer.toString(splashTemp.getId())};
			row += db.delete(TABLE_NAME, whereSp, whereValueSp);
			// The image lives in the app's files directory under the file name stored in the row.
			File f= new File(baseContext.getFilesDir() , splashTemp.getFileName());  
		    if (f.exists())  
		    {  
		        f.delete();  
		    }    
		    cursor.moveToNext();
		}
		cursor.close();
		db.close();
		return row;
	}

	public long deleteAll() {
		SQLiteDatabase db = this.getWritableDatabase(); 
		row = 0;
		// A null where clause deletes every row and returns how many were removed.
		row = db.delete(TABLE_NAME, null, null);
		db.close();
		return row;		
	}
	
	public long update(Splash t) {
		SQLiteDatabase db = this.getWritableDatabase();  
		row = 0;
		String where = Splash.FIELD_ID
				+ " = ?";
		// Matches by _id and rewrites every other column from t, so t must come from a database
		// read.
		String[] whereValue = { Integer.toString(t.getId()) };
		row = db.update(TABLE_NAME, getContentValues(t), where, whereValue);
		db.close();
		return row;
	}

}
