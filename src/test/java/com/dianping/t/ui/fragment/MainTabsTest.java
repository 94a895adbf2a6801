package com.dianping.t.ui.fragment;

import static com.dianping.t.ui.activity.Screens.lists;
import static com.dianping.t.ui.activity.Screens.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.Server;
import com.dianping.t.ui.activity.MainActivity;
import com.dianping.t.widget.DealRangeGroup;
import com.dianping.widget.pulltorefresh.PullToRefreshScrollView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** MainActivity's four tabs, opened by their dptuan:// addresses, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class MainTabsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;

	private MainActivity open(String address) {
		// setup takes the activity to resumed and visible. Then the looper is advanced and intents
		// started during startup are drained, so started() sees only what the test triggers.
		controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(address))).setup();
		settle();
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		return controller.get();
	}

	/** Lets the answers of the server stand-in arrive. */
	private static void settle() {
		// 15 steps: 1.5 seconds of looper time and about 0.6 seconds of real time.
		settle(15);
	}

	/** Lets the clock run on by tenths of a second, while the server stand-in answers. */
	private static void settle(int tenths) {
		for (int i = 0; i < tenths; i++) {
			// Each step moves the looper clock 100 ms, running posted tasks that are due, then
			// sleeps 40 ms for answers from other threads to be posted.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(40);
			} catch (InterruptedException e) {
			}
		}
	}

	private static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// Only TextViews that are shown count, and they are collected as a list in tree order
		// rather than as one string.
		if (v instanceof TextView && v.isShown())
			out.add(((TextView) v).getText().toString());
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** A tap on the view, handled by it or the nearest parent that takes clicks. */
	public static void tap(View v) {
		// Climbs to the first ancestor with a click listener or a CompoundButton, which takes
		// clicks without one; idle then runs what the click posted.
		while (!v.hasOnClickListeners() && !(v instanceof android.widget.CompoundButton))
			v = (View) v.getParent();
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	/** Opens the nearby tab; GPS then finds the position, which the location service looks up (locate.bin). */
	private DealListFragmentWithRangeFilter nearbyAt(double lat, double lng) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled before opening so the location service can use it. settle(80) gives 8
		// seconds of looper time for the locate lookup and the deal list.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MainActivity main = open("dptuan://nearby");
		locateAt(lat, lng);
		settle(80);
		return (DealListFragmentWithRangeFilter) main.getSupportFragmentManager().findFragmentByTag("附近");
	}

	private void locateAt(double lat, double lng) {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(20);
		// The fix is stamped with the current time.
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
	}

	@Test
	public void homeTabShowsTheCityCellsInOrderAndOpensThem() {
		MainActivity main = open("dptuan://home");
		// Tab fragments are found by their tag, which is the tab's label.
		TuanHomeAgentFragment home = (TuanHomeAgentFragment) main.getSupportFragmentManager().findFragmentByTag("首页");
		List<String> t = texts(home.getView());
		assertEquals("上海", ((TextView) home.getView().findViewById(R.id.city_select)).getText().toString());
		// navigation, category grid, operation grid, then the recommended deals
		assertTrue(t.toString(), t.indexOf("今日新单") < t.indexOf("自助餐") && t.indexOf("自助餐") < t.indexOf("足疗按摩")
				&& t.indexOf("足疗按摩") < t.indexOf("猜你喜欢") && t.indexOf("猜你喜欢") < t.indexOf("小肥羊"));
		assertTrue(t.contains("外滩夜景"));
		assertFalse(t.contains("京城涮肉"));

		Server server = DebugTuanApplication.server();
		// Counts are read before the pull-to-refresh so the asserts show each request went out
		// exactly once more.
		int navi = server.calls("categorynavign.bin"), recommend = server.calls("homepagerecommendgn.bin");
		home.refreshListener.onRefresh((PullToRefreshScrollView) home.getView().findViewById(R.id.main_scrollview));
		settle();
		assertEquals(navi + 1, server.calls("categorynavign.bin"));
		assertEquals(recommend + 1, server.calls("homepagerecommendgn.bin"));

		home.getView().findViewById(R.id.button_search_bar).performClick();
		assertEquals("dptuan://search", started().getDataString());
		tap(withText(home.getView(), "自助餐"));
		// Category cells start deallist with the category's and its parent's ids and English
		// names.
		assertEquals("dptuan://deallist?categoryid=111&categoryenname=buffet&parentcategoryid=10&parentcategoryenname=food", started().getDataString());
		tap(withText(home.getView(), "足疗按摩"));
		assertEquals("dptuan://deallist?categoryid=136&categoryenname=massage&parentcategoryid=30&parentcategoryenname=fun", started().getDataString());
		tap(withText(home.getView(), "小肥羊"));
		Intent deal = started();
		assertEquals("dptuan://tuandeal", deal.getDataString());
		// The deal tap passes the whole DPObject as the deal extra, not its id in the address.
		assertEquals(101, ((DPObject) deal.getParcelableExtra("deal")).getInt("ID"));
	}

	@Test
	public void nearbyTabListsTheDealsAroundWithTheirFilters() {
		DealListFragmentWithRangeFilter nearby = nearbyAt(31.2304, 121.4737);
		View list = nearby.getView().findViewById(R.id.list);
		// Deals are read as the ShortTitle of each adapter item, in order.
		assertEquals("[人民影城, 小肥羊, 王品牛排]", deals(nearby).subList(0, 3).toString());
		assertTrue(texts(nearby.getView().findViewById(R.id.localbar)).toString(), texts(nearby.getView().findViewById(R.id.localbar)).get(0).startsWith("当前："));

		tap(nearby.filterBar.findViewWithTag("range"));
		tap(withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "500m"));
		settle();
		// With the 500m range the list is exactly the same three deals.
		assertEquals("[人民影城, 小肥羊, 王品牛排]", deals(nearby).toString());

		tap(nearby.filterBar.findViewWithTag("category"));
		pick(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "酒店");
		settle();
		// A category with no deals leaves the count at 0 and shows the empty message in the list,
		// while the filter bar shows the chosen category.
		assertEquals(0, nearby.dealAdapter.getDPCount());
		assertTrue(texts(list).toString(), texts(list).contains("此条件下没有团购哦，换个范围或分类看看吧。"));
		assertEquals("酒店", ((TextView) nearby.filterBar.findViewWithTag("category").findViewById(android.R.id.text1)).getText().toString());
	}

	private static List<String> deals(DealListFragmentWithFilter f) {
		List<String> out = new ArrayList<String>();
		// Reads the first getDPCount items, each a DPObject.
		for (int i = 0; i < f.dealAdapter.getDPCount(); i++)
			out.add(((DPObject) f.dealAdapter.getItem(i)).getString("ShortTitle"));
		return out;
	}

	/** Picks the row of that name in a dialog's lists. */
	private static void pick(View dialog, String name) {
		// Searches every ListView found in the dialog; items are DPObjects matched by their Name
		// field.
		for (ListView l : lists(dialog)) {
			for (int i = 0; i < l.getAdapter().getCount(); i++) {
				if (name.equals(((DPObject) l.getAdapter().getItem(i)).getString("Name"))) {
					l.performItemClick(null, i, i);
					shadowOf(Looper.getMainLooper()).idle();
					return;
				}
			}
		}
		throw new AssertionError("no " + name);
	}

	@Test
	public void theFilterChoicesGoIntoTheSearchQuery() {
		DealListFragmentWithRangeFilter nearby = nearbyAt(31.2304, 121.4737);
		DPObject hotpot = new DPObject("Category").edit().putInt("ID", 110).putString("Name", "火锅").putString("EnName", "hotpot")
				.putInt("ParentID", 10).putString("ParentEnName", "food").generate();
		DPObject bySales = new DPObject("Pair").edit().putString("ID", "4").putString("Name", "销量最高").generate();
		// Sets range, category and sort at once: rangeTypeToPair(1000) is the 1000 m range and the
		// Pair ID "4" is the filter. loadDealList(10) builds the request from offset 10, read
		// without waiting for an answer.
		nearby.OnRangeFilterItemClick(DealRangeGroup.rangeTypeToPair(1000), hotpot, bySales);
		nearby.loadDealList(10);
		Uri q = Uri.parse(nearby.searchRequest.url());
		assertEquals("searchdealgn.bin", q.getLastPathSegment());
		assertEquals("1", q.getQueryParameter("cityid"));
		assertEquals("1000", q.getQueryParameter("distance"));
		assertEquals("110", q.getQueryParameter("categoryid"));
		assertEquals("hotpot", q.getQueryParameter("categoryenname"));
		assertEquals("10", q.getQueryParameter("parentcategoryid"));
		assertEquals("food", q.getQueryParameter("parentcategoryenname"));
		// No region was picked, so regionid is 0.
		assertEquals("0", q.getQueryParameter("regionid"));
		assertEquals("4", q.getQueryParameter("filter"));
		assertEquals("0", q.getQueryParameter("autoexpand"));
		// lat and lng carry five decimals: 31.2304 becomes 31.23040.
		assertEquals("31.23040", q.getQueryParameter("lat"));
		assertEquals("121.47370", q.getQueryParameter("lng"));
		assertEquals("10", q.getQueryParameter("start"));
	}

	@Test
	public void myTabAsksForLoginThenShowsTheProfileAndEntries() {
		MainActivity main = open("dptuan://my");
		UserFragment my = (UserFragment) main.getSupportFragmentManager().findFragmentByTag("我的");
		View v = my.getView();
		assertTrue(v.findViewById(R.id.need_login_layer).isShown());
		assertFalse(v.findViewById(R.id.already_login_layer).isShown());
		tap(v.findViewById(R.id.login_layer));
		assertEquals("dptuan://login", started().getDataString());

		// Updating the account service directly stands for the login. The tab then starts
		// userinfosetting, and pause and resume make it redraw with the profile.
		DPApplication.instance().accountService().update(new DPObject("UserProfile").edit().putInt("UserID", 1001).putString("NickName", "小明")
				.putString("Token", "token-1001").putString("Balance", "12.50").generate());
		assertEquals("dptuan://userinfosetting", started().getDataString());
		controller.pause().resume();
		settle();
		assertEquals("小明", ((TextView) v.findViewById(R.id.user_name)).getText().toString());
		assertEquals("余额: 12.50", ((TextView) v.findViewById(R.id.balance)).getText().toString());
		assertEquals("4", ((TextView) v.findViewById(R.id.mycoupon_count)).getText().toString());
		tap(v.findViewById(R.id.my_order));
		assertEquals("dptuan://alltypeorderlist", started().getDataString());
		tap(withText(v, "待付款"));
		assertEquals("dptuan://orderlist?tab=unpaid", started().getDataString());
		tap(v.findViewById(R.id.mycoupon_layer));
		assertEquals("dptuan://couponlist", started().getDataString());
	}

	@Test
	public void moreTabEntriesOpenTheirAddresses() {
		MainActivity main = open("dptuan://more");
		View v = main.getSupportFragmentManager().findFragmentByTag("更多").getView();
		tap(v.findViewById(R.id.feed_item));
		assertEquals("dptuan://feedback", started().getDataString());
		tap(v.findViewById(R.id.about_us));
		assertEquals("dptuan://aboutus", started().getDataString());
		tap(v.findViewById(R.id.help_item));
		Intent help = started();
		// Help opens by its action with a url extra rather than by a dptuan address.
		assertEquals("com.dianping.t.action.WEBVIEW", help.getAction());
		assertEquals("http://events.groupbuy.example/mt/help.htm", help.getStringExtra("url"));
		tap(v.findViewById(R.id.service_phone_item));
		assertEquals("tel:400-555-0100", started().getDataString());
		tap(v.findViewById(R.id.tell_friend_item));
		pickItem(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "发送短信");
		// The SMS is started with no number.
		assertEquals("smsto:", started().getDataString());
	}

	private static void pickItem(View dialog, String label) {
		ListView l = lists(dialog).get(0);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			if (label.equals(l.getAdapter().getItem(i))) {
				l.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	@Test
	public void theAddressPicksTheTabAndTheUnsignedBuildIsKilled() {
		// Each pair is an address and its expected tab tag; an address no tab knows falls back to
		// home.
		String[][] tabs = { { "home", "首页" }, { "nearby", "附近" }, { "my", "我的" }, { "more", "更多" }, { "other", "首页" } };
		for (String[] tab : tabs) {
			// The killed list is cleared on each pass, so wasKilled reflects only this open, and
			// every open is expected to kill the process.
			ShadowProcess.clearKilledProcesses();
			MainActivity main = open("dptuan://" + tab[0]);
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
			TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
			assertEquals(tab[1], host.getCurrentTabTag());
			for (String other : new String[] { "首页", "附近", "我的", "更多" }) {
				android.support.v4.app.Fragment f = main.getSupportFragmentManager().findFragmentByTag(other);
				// Only the chosen tab's fragment exists and is not hidden; each other one is
				// missing or hidden.
				assertEquals(other, other.equals(tab[1]), f != null && !f.isHidden());
			}
			// The activity is torn down before the next open replaces controller.
			controller.pause().stop().destroy();
		}
		MainActivity main = open("dptuan://home");
		TabHost host = (TabHost) main.findViewById(android.R.id.tabhost);
		// Child 3 of the tab widget is the fourth tab; clicking it shows that tab and hides home.
		host.getTabWidget().getChildTabViewAt(3).performClick();
		assertEquals("更多", host.getCurrentTabTag());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("首页").isHidden());
	}
}
