/*
 * Supplies city search suggestions. An empty query returns the stored recent-search history, or a
 * single placeholder row when there is none. Punctuation-only input returns a not-found row, and
 * any other text is matched through CityStore and returned as MatrixCursor rows. The query records
 * the history size and whether it was empty in static fields, which insert then reads. The first
 * insert after an empty history also stores a clear-history entry, and later inserts trim the
 * history above MAXCOUNT.
 */
package com.dianping.content;

import android.app.SearchManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;

import com.dianping.model.City;
import com.dianping.util.Log;
import com.dianping.util.StringUtil;

public class SearchCityProvider extends SearchRecentSuggestionsProvider {
	private static final String TAG = SearchCityProvider.class
			.getSimpleName();
	/**
	 * History count seen by the last empty query; insert uses it to work out how many old entries
	 * to trim.
	 */
	private static int totalRecord = 0;
	/**
	 * Set when the last empty query found no history, so the next insert stores the clear-history
	 * entry first.
	 */
	private static boolean bFirstSearch = true;
	/**
	 * Column order must match the array that columnValuesOfWord builds.
	 */
	private static final String[] COLUMNS = new String[] { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA};
	public final static String AUTHORITY = "dianping.searchcity";
	public final static int MODE = DATABASE_MODE_QUERIES;
	private final int MAXCOUNT = 20;

	private CityStore mCityStore;
	
	public SearchCityProvider() {
		setupSuggestions(AUTHORITY, MODE, "citySuggestions.db");
	}

	@Override
	public boolean onCreate() {
		mCityStore = new CityStore(getContext());
		return super.onCreate();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, 
			String[] selectionArgs, String sortOrder) {
		Log.v( TAG, "query with args: uri = " + uri + ' ' + "projection = " + projection + ' ' + 
				"selection = " + selection + ' ' + "selectionArgs = " + selectionArgs + ' ' + "sortOrder = " + sortOrder );
		// The parent query always runs, but its cursor is returned only when the query is empty
		// and history exists.
		Cursor c = super.query(uri, projection, selection, selectionArgs, sortOrder);
		if( TextUtils.isEmpty( selectionArgs[0] ) ) {
			if( c.getCount() == 0 ) {
				c.close();
				c = new MatrixCursor( COLUMNS );
				((MatrixCursor)c).addRow( columnValuesOfWord( 0, "没有搜索记录", Integer.valueOf( 0 ) ) );
				bFirstSearch = true;
			}
			else {
				totalRecord = c.getCount();
				bFirstSearch = false;
			}
		} 
		else if( StringUtil.isAllPunctuation( selectionArgs[0] )) {
			c.close();
			c = new MatrixCursor( COLUMNS );
			((MatrixCursor)c).addRow( columnValuesOfWord( 0, "未找到城市", Integer.valueOf( 0 ) ) );
			Log.i( TAG, "selectionArgs[0] are all punctuations" );
		}
		else {
		    City[] cities = mCityStore.searchCity( selectionArgs[0] );
			c.close();
			c = new MatrixCursor( COLUMNS );
			if( cities != null ) {
				// Row _id is the array index, while the city id goes into the intent-data column.
				for( int i = 0; i < cities.length; ++i ) {
					((MatrixCursor)c).addRow( columnValuesOfWord( i, cities[i].name(), Integer.valueOf( cities[i].id() ) ) );
				}
			}
			else {
				Log.i( TAG, "no city matches" );
				((MatrixCursor)c).addRow( columnValuesOfWord( 0, "未找到城市", Integer.valueOf( 0 ) ) );
			}
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Log.v(TAG, "insert with args: uri = " + uri + ' ' + "values = " + values );
		Uri ret = null;
		if( bFirstSearch ) {
			bFirstSearch = false;
			ContentValues value = new ContentValues();
			// Fills the clear-history entry in the column order of QUERIES_PROJECTION_1LINE and
			// stores it before the user's own query.
			value.put( SearchRecentSuggestions.QUERIES_PROJECTION_1LINE[0], 2 );
			value.put( SearchRecentSuggestions.QUERIES_PROJECTION_1LINE[1], System.currentTimeMillis() );
			value.put( SearchRecentSuggestions.QUERIES_PROJECTION_1LINE[2], "清空搜索记录" );
			value.put( SearchRecentSuggestions.QUERIES_PROJECTION_1LINE[3], "清空搜索记录" );
			super.insert( uri, value );
			// Sets the caller's date after the clear-history entry was written, so that entry
			// stays the oldest.
			values.put( "date", System.currentTimeMillis() );
			Log.i( TAG, "insert with bFirstSearch" );
			ret = super.insert( uri, values );
		}
		else {
			if( totalRecord > MAXCOUNT ) {
				Log.i( TAG, "insert totalRecord > MAXCOUNT, so truncateHistory" );
				// Example: with 25 records and a MAXCOUNT of 20, this deletes 5 entries.
				truncateHistory( uri, totalRecord - MAXCOUNT );
				totalRecord = MAXCOUNT;
			}
			ret = super.insert( uri, values );
		}
		return ret;
	}
	
	// Deletes the oldest entries, skipping the very first one
	protected void truncateHistory( Uri uri, int maxEntries ) {
		if (maxEntries < 0) {
            throw new IllegalArgumentException();
        }
 
        try {
            String selection = null;
            if (maxEntries > 0) {
                // OFFSET 1 keeps the oldest row, normally the clear-history entry stored on the
                // first insert, and deletes the next-oldest ones.
                selection = "_id IN (" + "SELECT _id FROM suggestions ORDER BY date ASC LIMIT " + String.valueOf(maxEntries) + " OFFSET 1)";
            }
            delete(uri, selection, null);
        } catch (RuntimeException e) {
            // failures are ignored
        }
	}
    
	private Object[] columnValuesOfWord( int id, String word, Integer cityId ) {
		// {"_id", "suggest_text_1", "suggest_intent_data"}
		Object[] objs = new Object[3];
		objs[0] = id;
		objs[1] = word;
		objs[2] = cityId;
		return objs;
	}
}
