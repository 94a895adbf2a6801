/*
 * Keeps recent searches in one SQLite table and serves them to the search framework as
 * suggestions. A subclass must call setupSuggestions before onCreate runs, because onCreate needs
 * the authority and the database name. The two-line flag set there decides whether the table gets
 * a display2 column. It also decides what the suggestion query returns as its second text.
 * Queries, inserts and deletes all go through the helper built in onCreate, and each insert or
 * delete notifies observers of the Uri it was given.
 */
package com.dianping.content;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Android's recent-search provider with a database name of its own: the table "suggestions"
 * (_id, display1, display2 in two-line mode, query, date) in the given database. The search
 * suggestion Uri (content://authority/search_suggest_query) gives the recent searches, newest
 * first, all for an empty text and those containing it otherwise; content://authority/suggestions
 * takes inserts (a same query replaces the older one), deletes and plain queries.
 */
public class SearchRecentSuggestionsProvider extends ContentProvider {
	public static final int DATABASE_MODE_QUERIES = 1;
	public static final int DATABASE_MODE_2LINES = 2;
	private static final String TABLE = "suggestions";

	private String authority;
	private String database;
	private boolean twoLines;
	private SQLiteOpenHelper helper;

	/**
	 * The mode is read as bit flags. For example, 3 sets both bits and gives two-line mode, while
	 * 2 alone is rejected because the queries bit is missing. A null or empty authority is
	 * rejected as well.
	 */
	protected void setupSuggestions(String authority, int mode, String database) {
		if (TextUtils.isEmpty(authority) || (mode & DATABASE_MODE_QUERIES) == 0)
			throw new IllegalArgumentException();
		this.authority = authority;
		this.database = database;
		twoLines = (mode & DATABASE_MODE_2LINES) != 0;
	}

	@Override
	public boolean onCreate() {
		// Throws unless setupSuggestions was called first, since the helper needs the database
		// name and the table shape chosen there.
		if (authority == null)
			throw new IllegalArgumentException("Provider not configured");
		Context context = getContext();
		helper = new SQLiteOpenHelper(context, database, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Because display1 is UNIQUE ON CONFLICT REPLACE, inserting a display1 that is
				// already stored removes the old row and adds a new one with a new _id. The
				// helper's version stays 1, so flipping twoLines later leaves an existing table as
				// it was.
				db.execSQL("CREATE TABLE suggestions (_id INTEGER PRIMARY KEY, display1 TEXT UNIQUE ON CONFLICT REPLACE, "
						+ (twoLines ? "display2 TEXT, " : "") + "query TEXT, date LONG)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private boolean isSuggestionQuery(Uri uri) {
		return uri.getPathSegments().size() > 0 && SearchManager.SUGGEST_URI_PATH_QUERY.equals(uri.getPathSegments().get(0));
	}

	private void checkTable(Uri uri) {
		// Accepts only this provider's authority with "suggestions" as the first path segment; any
		// other Uri throws.
		if (!authority.equals(uri.getAuthority()) || uri.getPathSegments().size() == 0 || !TABLE.equals(uri.getPathSegments().get(0)))
			throw new IllegalArgumentException("Unknown Uri " + uri);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c;
		if (isSuggestionQuery(uri)) {
			// Only selectionArgs[0] is read as the typed text. With no args or an empty text, the
			// where clause is null and every row comes back. For example, the text "caf" becomes
			// the pattern "%caf%", matched against display1 and, in two-line mode, against
			// display2 too.
			String text = selectionArgs == null ? null : selectionArgs[0];
			String like = "%" + text + "%";
			// Renames the columns to the names the search framework reads; the second text is a
			// literal NULL in one-line mode.
			c = db.query(TABLE, new String[] { "0 AS " + SearchManager.SUGGEST_COLUMN_FORMAT,
					"display1 AS " + SearchManager.SUGGEST_COLUMN_TEXT_1, (twoLines ? "display2" : "NULL") + " AS " + SearchManager.SUGGEST_COLUMN_TEXT_2,
					"query AS " + SearchManager.SUGGEST_COLUMN_QUERY, "_id" },
					TextUtils.isEmpty(text) ? null : twoLines ? "display1 LIKE ? OR display2 LIKE ?" : "display1 LIKE ?",
					TextUtils.isEmpty(text) ? null : twoLines ? new String[] { like, like } : new String[] { like }, null, null, "date DESC");
		} else {
			checkTable(uri);
			c = db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
		}
		// Ties the cursor to the Uri so that notifyChange from insert or delete on it can reach
		// observers.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkTable(uri);
		// Passing "query" as the null-column hack lets an empty ContentValues still insert a row.
		// A negative id means the insert failed, which returns null without notifying.
		long id = helper.getWritableDatabase().insert(TABLE, "query", values);
		if (id < 0)
			return null;
		getContext().getContentResolver().notifyChange(uri, null);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkTable(uri);
		// Observers are notified even when no row matched and n is 0.
		int n = helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return n;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public String getType(Uri uri) {
		return isSuggestionQuery(uri) ? SearchManager.SUGGEST_MIME_TYPE : "vnd.android.cursor.dir/suggestion";
	}
}
