/*
 * Exercises merging several coupons of one deal into one batch code, both through the coupon list
 * and merge screen and by calling createbatchticketgn.bin directly. The tests use the Screens
 * helpers and the DebugTuanApplication server's seeded users, deals and coupons. The first test
 * passes the merge screen's result back to the list by hand with receiveResult, so the list
 * handles it as it would on return from the merge screen.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.OrdersTest.call;
import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dianping.archive.DPObject;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.Until;
import com.dianping.t.server.DealRoutes;
import com.dianping.t.widget.TicketListItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** 批量验券: several coupons of one deal merged into one code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class BatchTicketTest {
	@Test
	public void severalCouponsOfADealMergeIntoOneCodeShownAboveTheCoupons() throws Exception {
		login("token-1001");
		// Sets disableBatchTicket to false before the list opens, so the list is built with that
		// setting.
		Until.config("disableBatchTicket", false);
		CouponListActivity c = open("dptuan://couponlist");
		tap(c.findViewById(R.id.title_button));
		Intent request = started();
		assertEquals("dptuan://mergereceipt", request.getDataString());
		// Opens a copy so the captured request intent stays unchanged for the receiveResult call
		// below.
		MergeReceiptActivity m = open(new Intent(request));
		// The row's texts and the submit label, joined by newlines, show a count of 3 for this
		// deal.
		assertTrue(texts(m).contains("小肥羊双人火锅套餐，节假日通用\n-\n3\n+\n立即生成(3)"));
		TicketListItem item = (TicketListItem) ((ViewGroup) m.findViewById(R.id.mr_list)).getChildAt(0);
		tap(item.findViewById(R.id.btn_subtraction));
		// One tap takes the count from 3 to 2, and minus is then disabled, so 2 is the fewest
		// coupons a batch takes.
		assertFalse(item.findViewById(R.id.btn_subtraction).isEnabled());
		tap(m.findViewById(R.id.mr_submit));
		assertEquals("成功生成批量验证码!", toast());
		assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
		DPObject ticket = shadowOf(m).getResultIntent().getParcelableExtra("batchticket");
		assertEquals(2, ticket.getInt("contain_coupou_count"));
		// The regex keeps only the Coupons array of the server's stored batch state, which holds
		// the two merged IDs.
		assertEquals("[5001,5004]", DebugTuanApplication.server().state("batchtickets", null).toString().replaceAll(".*\"Coupons\":(\\[[^]]*]).*", "$1"));

		// Hands the merge result to the list as if the merge screen had closed, then settles so
		// the list redraws with the new code.
		shadowOf(c).receiveResult(request, Activity.RESULT_OK, shadowOf(m).getResultIntent());
		settle();
		assertTrue(texts(c).contains(ticket.getString("Code") + "  批量验证码 "));
		assertTrue(texts(c).contains("共2张"));
	}

	/**
	 * Clicks the row whose DealSelectID matches, which makes it the current row, and returns its
	 * view. The adapter position is converted to a child index by subtracting the first visible
	 * position. Returns null when no row has that deal.
	 */
	private static TicketListItem row(MergeReceiptActivity m, int dealId) {
		ListView l = (ListView) m.findViewById(R.id.mr_list);
		for (int i = 0; i < l.getCount(); i++) {
			if (((DPObject) l.getItemAtPosition(i)).getInt("DealSelectID") == dealId) {
				l.performItemClick(null, i, i);
				settle();
				return (TicketListItem) l.getChildAt(i - l.getFirstVisiblePosition());
			}
		}
		return null;
	}

	@Test
	public void eachTicketKeepsItsOwnCount() throws Exception {
		// Gives user 1001 two more coupons of deal 104 (IDs 5101 and 5102), so that deal has
		// enough unused coupons to merge.
		for (int id = 5101; id <= 5102; id++)
			DealRoutes.coupons(DebugTuanApplication.server()).add(new JSONObject().put("ID", id).put("UserID", 1001).put("DealID", 104)
					.put("OrderId", 7004).put("Title", "美甲坊日式美甲1次").put("Code", new JSONObject().put("Type", 1).put("Name", "1234" + id))
					.put("IsUsed", false).put("IsExpired", false).put("Date", 1924992000000L));
		login("token-1001");
		MergeReceiptActivity m = open("dptuan://mergereceipt");
		tap(row(m, 101).findViewById(R.id.btn_subtraction));
		// Each row() call also clicks that row. Reading deal 104 makes it current, so the label
		// shows its 3, and deal 101 still shows 2 afterwards because each row keeps its own count.
		assertEquals("3", texts(row(m, 104).findViewById(R.id.edit_num)).trim());
		assertEquals("立即生成(3)", texts(m.findViewById(R.id.mr_submit)).trim());
		assertEquals("2", texts(row(m, 101).findViewById(R.id.edit_num)).trim());
		// Selects deal 104 again because the row() call before made deal 101 current; the
		// submitted ticket then holds 104's 3 coupons.
		row(m, 104);
		tap(m.findViewById(R.id.mr_submit));
		DPObject ticket = shadowOf(m).getResultIntent().getParcelableExtra("batchticket");
		assertEquals(3, ticket.getInt("contain_coupou_count"));
	}

	@Test
	public void aBatchTakesTwoToAllOfADealsUnusedCouponsAndTheEmptyListSaysSo() throws Exception {
		// The route rejects 4 for deal 101, naming the allowed range of 2 to 3, and rejects deal
		// 104, for which it reports no mergeable coupons.
		assertEquals("可批量验证2至3张团购券", call("createbatchticketgn.bin", "token", "token-1001", "dealselectid", "101", "count", "4"));
		assertEquals("该团购没有可批量验证的团购券", call("createbatchticketgn.bin", "token", "token-1001", "dealselectid", "104", "count", "2"));
		// User 1002 has no mergeable coupons, so the screen shows the empty message and hides the
		// button bar.
		login("token-1002");
		MergeReceiptActivity m = open("dptuan://mergereceipt");
		assertTrue(texts(m).contains("您还没有团购券可以使用此功能，购买多张即可体验"));
		assertEquals(View.GONE, m.findViewById(R.id.mr_btn_layout).getVisibility());
	}
}
