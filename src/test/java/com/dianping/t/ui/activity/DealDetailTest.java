/*
 * Exercises the deal screens under Robolectric against the server that
 * DebugTuanApplication.server() returns. Each user action is checked both on screen and in the
 * server's stored favourites, reminders and call counts. Tests log in or stay logged out, open a
 * deal by its dptuan address, act through menu items, taps and dialog rows, and call settle()
 * before reading results. RemindRoutes reads the server side of each favourite and reminder
 * toggle.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.RemindRoutes;
import com.dianping.t.server.Server;
import com.dianping.t.ui.fragment.BaseListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The deal page: its content, favourite, reminder and share. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class DealDetailTest {
	private static Server server() {
		return DebugTuanApplication.server();
	}

	/** The page's list item of that index (0 the buy bar, 1 the description, 2 the details). */
	static View item(DealDetailInfoActivity a, int i) {
		// The adapter's positions count header views first, so i is offset by
		// getHeaderViewsCount(); index 0 is the first row after the headers.
		ListView list = (ListView) a.findViewById(android.R.id.list);
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	@Test
	public void aDealIsFavouredUnfavouredRemindedAndSharedToAbsentWeChat() throws Exception {
		login("token-1001");
		DealDetailInfoActivity a = open("dptuan://tuandeal?id=104");
		// Both rows are joined so the price, title and refund note may sit in either one.
		String texts = texts(item(a, 0)) + texts(item(a, 1));
		assertTrue(texts, texts.contains("￥79") && texts.contains("【徐家汇】美甲坊") && texts.contains("支持随时退"));

		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite));
		settle();
		assertEquals("收藏成功", toast());
		// Favourites are read for user 1001, the account token-1001 logs in as throughout these
		// tests; deal 104 must head that list.
		assertEquals(104, (int) RemindRoutes.favorites(server(), 1001).get(0));
		java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast must be the favourite-change action, the same one FavoritesTest sends
		// to make its list reload.
		assertEquals("com.dianping.t.action.FAVORITE_DEAL_COLLECTION", sent.get(sent.size() - 1).getAction());
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite));
		settle();
		assertEquals("取消收藏", toast());
		assertFalse(RemindRoutes.favorites(server(), 1001).contains(104));

		View remind = item(a, 2).findViewById(R.id.new_deal_remind);
		assertEquals("添加", ((TextView) remind.findViewById(R.id.new_deal_remind_tip)).getText());
		// Each tap flips the tip between add and cancel and creates or removes the server's
		// reminder record, checked after each tap.
		tap(remind);
		assertEquals("取消", ((TextView) remind.findViewById(R.id.new_deal_remind_tip)).getText());
		assertNotNull(RemindRoutes.remind(server(), 1001, 1040));
		tap(remind);
		assertEquals("添加", ((TextView) remind.findViewById(R.id.new_deal_remind_tip)).getText());
		assertNull(RemindRoutes.remind(server(), 1001, 1040));

		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
		settle();
		// The dialog must offer the share-to-friend row; position 2 is then clicked directly, so
		// this relies on the dialog's row order, and the not-installed message must follow.
		assertTrue(dialogTexts(), dialogTexts().contains("发给微信好友"));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		settle();
		assertTrue(dialogTexts(), dialogTexts().contains("您尚未安装微信"));
	}

	@Test
	public void theCellDealPageByClassShowsReviewCountsAndDealsAlsoSeenAndShares() throws Exception {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), DealInfoAgentActivity.class).putExtra("id", 101);
		// The cell-based page is built from an explicit Intent carrying id 101; setup() takes it
		// through create, start and resume.
		DealInfoAgentActivity a = Robolectric.buildActivity(DealInfoAgentActivity.class, i).setup().get();
		settle();
		String texts = texts(a);
		assertTrue(texts, texts.contains("4个好评") && texts.contains("共5条评论") && texts.contains("小伙伴们还看了") && texts.contains("自助晚餐1位"));
		// A deal name that other lists show must stay off this page.
		assertFalse(texts, texts.contains("意式餐厅"));
		// The first child of the title bar's right container is tapped as the share button; this
		// dialog orders its rows differently, so row 4 is clicked, not 2.
		tap(((ViewGroup) a.getTitleBar().findViewById(R.id.title_bar_right_view_container)).getChildAt(0));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 4, 4);
		settle();
		assertTrue(dialogTexts(), dialogTexts().contains("您尚未安装微信"));
	}

	@Test
	public void buyingADealOfSeveralOptionsOffersThoseNotSoldOut() throws Exception {
		login("token-1001");
		DealDetailInfoActivity a = open("dptuan://tuandeal?id=101");
		// Buying deal 101 replaces the content with a list fragment of its options instead of
		// starting an order.
		tap(a.findViewById(R.id.btn_buy));
		ListView options = ((BaseListFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
		assertEquals(2, options.getCount());
		assertTrue(options.getAdapter().isEnabled(0));
		assertFalse(options.getAdapter().isEnabled(1));
		options.performItemClick(null, 0, 0);
		// Picking the enabled option starts the create-order address with that option as the
		// dealSelect parcel.
		Intent order = started();
		assertEquals("dptuan://createorder", order.getDataString());
		assertEquals("双人火锅套餐", ((DPObject) order.getParcelableExtra("dealSelect")).getString("Title"));
	}

	@Test
	public void aDealThatIsNoMoreGivesTheServersMessage() throws Exception {
		// No deal 999 exists on the server, so its message comes back as a toast and buying stays
		// disabled.
		DealDetailInfoActivity a = open("dptuan://tuandeal?id=999");
		assertEquals("该团购不存在", toast());
		assertFalse(a.findViewById(R.id.btn_buy).isEnabled());
	}

	@Test
	public void aFavouriteAskedForLoggedOutIsMadeAfterTheLogin() throws Exception {
		DealDetailInfoActivity a = open("dptuan://tuandeal?id=104");
		a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_favorite));
		// Logged out, the favourite request starts another screen first; after login and settle()
		// the pending favourite is stored.
		assertNotNull(started());
		login("token-1001");
		settle();
		assertEquals(104, (int) RemindRoutes.favorites(server(), 1001).get(0));
	}

	@Test
	public void theReminderOfADealOfSeveralShopsLetsTheUserChooseThem() throws Exception {
		login("token-1001");
		DealDetailInfoActivity a = open("dptuan://tuandeal?id=101");
		// Deal 101 has several shops, so the reminder tap opens the shop-choice screen with the
		// deal instead of adding a reminder at once.
		tap(item(a, 2).findViewById(R.id.new_deal_remind));
		Intent choose = started();
		assertEquals("dptuan://newdealremind", choose.getDataString());
		assertEquals(101, ((DPObject) choose.getParcelableExtra("deal")).getInt("ID"));
	}

	@Test
	public void theReminderOfAUserWithoutPhoneAsksToBindOne() throws Exception {
		login("token-1002");
		DealDetailInfoActivity a = open("dptuan://tuandeal?id=104");
		tap(item(a, 2).findViewById(R.id.new_deal_remind));
		// The token-1002 user has no phone bound: the tap shows the bind-phone fragment and, by
		// the server's call count, makes no addremindgn.bin call.
		assertTrue(a.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof com.dianping.t.ui.fragment.BindPhoneFragment);
		assertTrue(server().calls("addremindgn.bin") == 0);
	}
}
