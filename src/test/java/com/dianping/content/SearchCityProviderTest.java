/*
 * Queries the city search suggestion provider through the content resolver and flattens each row
 * into its first text plus, when present, its intent data. The test loads the city list from the
 * server's data. It then checks the rows for an empty text before and after a recent search is
 * saved, and for matching, partly matching and unknown text.
 */
package com.dianping.content;

import static com.dianping.t.Until.until;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import com.dianping.archive.Archiver;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The city search suggestions (authority dianping.searchcity): recent searches for an empty text, else the matching cities. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class SearchCityProviderTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** The rows a search box gets for this text: "text_1/intent_data" each. */
	private List<String> suggest(String text) {
		// The typed text travels as the single selection argument.
		Cursor c = app.getContentResolver().query(Uri.parse("content://dianping.searchcity/" + SearchManager.SUGGEST_URI_PATH_QUERY), null, null,
				new String[] { text }, null);
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			// The intent data column can be absent, which gives -1; such a row is just its text,
			// as the recent "广州" row shows.
			int data = c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA);
			rows.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)) + (data < 0 ? "" : "/" + c.getString(data)));
		}
		c.close();
		return rows;
	}

	@Test
	public void recentSearchesForAnEmptyTextAndMatchingCitiesOtherwise() throws Exception {
		CityUtils.setCities(Archiver.toBytes(Server.dataObjects("cities.json", "City")));
		assertEquals("[没有搜索记录/0]", suggest("").toString());
		new SearchRecentSuggestions(app, SearchCityProvider.AUTHORITY, SearchCityProvider.MODE).saveRecentQuery("广州", null);
		// SearchRecentSuggestions saves on a background thread, so the test polls until the saved
		// row appears.
		until("the saved search", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return suggest("").size() == 2;
			}
		});
		assertEquals("[广州, 清空搜索记录]", suggest("").toString());
		// Every city containing 州 matches, in the order the provider returns them.
		assertEquals("[广州/4, 杭州/3, 苏州/6]", suggest("州").toString());
		assertEquals("[北京/2]", suggest("北").toString());
		// Punctuation alone and a city missing from the list both give the single not-found row.
		assertEquals("[未找到城市/0]", suggest("，。").toString());
		assertEquals("[未找到城市/0]", suggest("拉萨").toString());
	}
}
