/*
 * Checks deal lists outside the home tabs against the debug server: category filters, paging, the
 * nearby list under a simulated GPS fix, search with suggestions and history, and featured topic
 * lists. Helpers read the list's Deal objects by ShortTitle in list order, drive the filter bar's
 * dialog menus by row Name, and tap a listed deal to read the Intent it starts. Most assertions
 * compare the listed titles after each action, so each filter is checked on top of those before
 * it.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;

import static com.dianping.t.Until.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dianping.app.DPActivity;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Deal lists outside the home tabs: by category, nearby, search and featured topics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class DealListsTest {

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** The short titles of the deals listed. */
	private static List<String> deals(ListView l) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < l.getCount(); i++) {
			Object o = l.getItemAtPosition(i);
			if (o instanceof DPObject && ((DPObject) o).isClass("Deal"))
				out.add(((DPObject) o).getString("ShortTitle"));
		}
		return out;
	}

	/** Opens the filter bar's menu of that tag and picks the rows of those names (parent, then child). */
	private static void filter(Activity a, String tag, String... names) {
		// Taps the filter-bar view carrying that tag, then each name in turn in the newest dialog;
		// settle() runs once, after the last pick.
		tap(a.findViewById(R.id.filterBar).findViewWithTag(tag));
		for (String name : names)
			pick(name);
		settle();
	}

	private static void pick(String name) {
		// Every ListView of the newest dialog is searched, so a child row shown after the parent
		// pick is found in whichever list holds it; each row must be a DPObject, and the first
		// with the name is clicked.
		for (ListView l : lists(ShadowDialog.getLatestDialog().getWindow().getDecorView())) {
			for (int i = 0; i < l.getCount(); i++) {
				if (name.equals(((DPObject) l.getItemAtPosition(i)).getString("Name"))) {
					l.performItemClick(null, i, i);
					return;
				}
			}
		}
		throw new AssertionError("no " + name);
	}

	/** Taps the listed deal of that short title; gives the address opened. */
	private static Intent tapDeal(ListView l, String title) {
		// Clicks the first DPObject row with that ShortTitle and returns the next started Intent;
		// an AssertionError follows if no row matches.
		for (int i = 0; i < l.getCount(); i++) {
			if (l.getItemAtPosition(i) instanceof DPObject && title.equals(((DPObject) l.getItemAtPosition(i)).getString("ShortTitle"))) {
				l.performItemClick(null, i, i);
				return started();
			}
		}
		throw new AssertionError("no " + title);
	}

	private static String label(Activity a, String tag) {
		// The label is the text1 view inside the tagged filter-bar item.
		return ((TextView) a.findViewById(R.id.filterBar).findViewWithTag(tag).findViewById(android.R.id.text1)).getText().toString();
	}

	@Test
	public void theCategoryRegionAndSortFiltersChangeTheListAndAnEmptyOneSaysSo() throws Exception {
		DealListActivity a = open("dptuan://deallist?categoryid=10");
		ListView l = list(a);
		assertEquals("[小肥羊, 金钱豹, 海底捞, 王品牛排, 四季自助, 川味火锅, 意式餐厅]", deals(l).toString());
		// Lowest price reorders all seven; the category pick then keeps three and the region pick
		// narrows those to one, so the filters combine rather than replace each other.
		filter(a, "rank", "价格最低");
		assertEquals("[海底捞, 小肥羊, 意式餐厅, 四季自助, 金钱豹, 王品牛排, 川味火锅]", deals(l).toString());
		filter(a, "category", "美食", "火锅");
		assertEquals("[海底捞, 小肥羊, 川味火锅]", deals(l).toString());
		filter(a, "region", "黄浦区", "人民广场");
		assertEquals("[小肥羊]", deals(l).toString());
		// Each label shows the last pick of its menu, the child for two-level menus.
		assertEquals("火锅|人民广场|价格最低", label(a, "category") + "|" + label(a, "region") + "|" + label(a, "rank"));
		// A category with no deals under the kept region and sort empties the list and shows the
		// empty-list message.
		filter(a, "category", "酒店");
		assertEquals("[]", deals(l).toString());
		assertTrue(texts(a), texts(a).contains("此条件下没有团购哦，换个地区或分类看看吧。"));
	}

	@Test
	public void theNextPageLoadsWhenTheListEndComesIntoView() throws Exception {
		DealListActivity a = open("dptuan://deallist");
		ListView l = list(a);
		// The count is taken after the first page loaded, so only later page requests add to it.
		int calls = DebugTuanApplication.server().calls("searchdealgn.bin");
		assertEquals(10, deals(l).size());
		// Selecting the second-to-last position brings the list end into view, which must load
		// exactly one more page, the deals at 10 and 11.
		l.setSelection(l.getCount() - 2);
		settle();
		assertEquals(calls + 1, DebugTuanApplication.server().calls("searchdealgn.bin"));
		assertEquals("[川味火锅, 意式餐厅]", deals(l).subList(10, 12).toString());
		// Reaching the end again must leave the call count at calls + 1.
		l.setSelection(l.getCount() - 2);
		settle();
		assertEquals(calls + 1, DebugTuanApplication.server().calls("searchdealgn.bin"));
	}

	/** The nearby food deals (as the nearby tab opens them) from that position. */
	private static NearbyDealListActivity nearby(double lat, double lng) throws Exception {
		// The GPS provider is enabled and the app's location service started before the fix is
		// simulated; until() then waits for the service to hold a location, so the list opens with
		// a position.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		DPApplication.instance().locationService().start();
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		until("the position", new Callable<Boolean>() {
			public Boolean call() {
				return DPApplication.instance().locationService().location() != null;
			}
		});
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://nearbydeallist"));
		// The category extra is a Category DPObject with ID 10, as the nearby tab passes it.
		intent.putExtra("category", new DPObject("Category").edit().putInt("ID", 10).putString("Name", "美食").generate());
		return open(intent);
	}

	@Test
	public void nearbyDealsTakeTheRangeAndExtraFiltersAndATapOpensTheDeal() throws Exception {
		NearbyDealListActivity a = nearby(31.2304, 121.4737);
		ListView l = list(a);
		assertEquals("[小肥羊, 王品牛排, 意式餐厅, 海底捞, 金钱豹]", deals(l).toString());
		tap(a.findViewById(R.id.filterBar).findViewWithTag("range"));
		// The 500m range keeps the two nearest deals; the extra-filter toggle then narrows them to
		// one.
		tap(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "500m"));
		assertEquals("[小肥羊, 王品牛排]", deals(l).toString());
		tap(a.findViewById(R.id.extra_filter));
		View extra = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((ToggleButton) extra.findViewById(R.id.toggle_switch)).setChecked(true);
		tap(extra.findViewById(R.id.submit_extra));
		assertEquals("[小肥羊]", deals(l).toString());
		Intent deal = tapDeal(l, "小肥羊");
		assertEquals("dptuan://tuandeal", deal.getDataString());
		assertEquals(101, ((DPObject) deal.getParcelableExtra("deal")).getInt("ID"));
		filter(a, "category", "自助餐");
		// A category with no deal nearby shows the empty message.
		assertTrue(texts(a), deals(l).isEmpty() && texts(a).contains("没有找到合适的团购"));
		TextView empty = (TextView) withText(a.getWindow().getDecorView(), "没有找到合适的团购");
		// The message's content height (height minus top and bottom padding) must not exceed the
		// larger of its left icon's height and its text layout's height, so no extra space
		// surrounds them.
		int inner = empty.getHeight() - empty.getPaddingTop() - empty.getPaddingBottom();
		assertTrue(inner + " px around the icon and text", inner <= Math.max(empty.getCompoundDrawables()[0].getBounds().height(), empty.getLayout().getHeight()));
	}

	@Test
	public void withNothingInRangeTheFirstPageWidensTheRangeAndTheBarShowsIt() throws Exception {
		// From this position the first page widens the range until a deal is found, and the bar's
		// range label shows the 5km reached.
		NearbyDealListActivity a = nearby(31.19, 121.43);
		assertEquals("[川味火锅]", deals(list(a)).toString());
		assertEquals("5km", label(a, "range"));
	}

	@Test
	public void searchSuggestsByPrefixListsTheResultsAndKeepsTheHistoryButNotAnEmptyKeyword() throws Exception {
		SearchDealActivity a = open("dptuan://search");
		EditText edit = (EditText) a.findViewById(R.id.search_edit);
		ListView suggest = (ListView) a.findViewById(R.id.suggest_list);
		// Opening search alone makes no deal search.
		assertEquals(0, DebugTuanApplication.server().calls("searchdealgn.bin"));
		edit.setText("火");
		settle();
		// A one-character prefix gets one suggestion with its result count.
		assertEquals("火锅\n约2个结果\n", texts(suggest));
		suggest.performItemClick(null, 0, 0);
		settle();
		assertEquals("[小肥羊, 川味火锅]", deals(list(a)).toString());
		edit.setText("海底捞");
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		settle();
		assertEquals("[海底捞]", deals(list(a)).toString());
		// History keeps each keyword searched, newest first, joined by commas.
		assertEquals("海底捞,火锅", DPActivity.preferences(a).getString("search_history", null));

		int calls = DebugTuanApplication.server().calls("searchsuggestgn.bin");
		edit.setText("");
		settle();
		// An empty field lists the history and a clear row; pressing Enter on it sends no suggest
		// call and leaves the history as it was.
		assertEquals("海底捞\n火锅\n清除搜索记录\n", texts(suggest));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		settle();
		assertEquals(calls, DebugTuanApplication.server().calls("searchsuggestgn.bin"));
		assertEquals("海底捞,火锅", DPActivity.preferences(a).getString("search_history", null));

		edit.setText("寿司");
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		settle();
		// A keyword with no results gets the no-result note and five recommended deals in its
		// place.
		assertTrue(texts(a).contains("搜索无结果，为您推荐以下团购"));
		assertEquals(5, deals(list(a)).size());
	}

	@Test
	public void theFeaturedListShowsTheDealsOfItsTopic() throws Exception {
		// The title parameter is percent-encoded and must appear as the first text line.
		DealGuideListActivity a = open("dptuan://guidelist?title=%E5%86%AC%E6%97%A5%E7%81%AB%E9%94%85&featureid=1");
		ListView l = list(a);
		assertTrue(texts(a), texts(a).startsWith("冬日火锅\n"));
		assertEquals("[小肥羊, 海底捞, 川味火锅, 意式餐厅]", deals(l).toString());
		Intent deal = tapDeal(l, "海底捞");
		assertEquals("dptuan://tuandeal", deal.getDataString());
		assertEquals(107, ((DPObject) deal.getParcelableExtra("deal")).getInt("ID"));
	}

	@Test
	public void anUnknownTopicShowsTheServersMessageAndNoTopicClosesTheScreen() throws Exception {
		DealGuideListActivity a = open("dptuan://guidelist?featureid=99");
		// An unknown featureid shows the server's message; no featureid at all closes the screen
		// with a missing-parameter toast.
		assertTrue(texts(a), texts(a).contains("该专题不存在"));
		DealGuideListActivity b = open("dptuan://guidelist");
		assertTrue(b.isFinishing());
		assertEquals("缺少必要参数！", toast());
	}
}
