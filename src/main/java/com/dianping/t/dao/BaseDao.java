/*
 * Keeps the database name and version shared by the app's tables. The constructor passes its own
 * arguments to SQLiteOpenHelper and keeps the given context for subclasses.
 */
package com.dianping.t.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the app's tables; they all live in one database.
 */
public abstract class BaseDao extends SQLiteOpenHelper {
	private static final String DB_NAME = "dptuan.db";
	private static final int DB_VERSION = 1;

	protected final Context baseContext;

	public BaseDao(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		baseContext = context;
	}

	public static String getDBName() {
		return DB_NAME;
	}

	public static int getDBVersion() {
		return DB_VERSION;
	}
}
