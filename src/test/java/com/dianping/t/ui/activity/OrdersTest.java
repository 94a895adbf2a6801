/*
 * Checks the order screens and the server rules behind them: order tabs, edit-mode deletion,
 * paying, detail rows, refunds, reservations, trip vouchers, logistics and the lottery list.
 * Helpers find list rows by the ID of their DPObject, read the server's stored orders as JSON
 * through order(), and send API requests directly with call() so refund rules are checked without
 * screens. Most tests log in as token-1001, open a screen by its dptuan address, act, then compare
 * what is shown with what the server now stores.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.DealRoutes;
import com.dianping.t.server.OrderRoutes;
import com.dianping.t.server.Server;
import com.dianping.t.server.UserRoutes;
import com.dianping.t.util.Utils;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** My orders: the tabs, deleting, order detail and refunds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class OrdersTest {
	private static Server server() {
		return DebugTuanApplication.server();
	}

	static ListView list(OrderListActivity a, String tab) {
		// A tab's fragment carries the tab's label as its tag; settle() runs first so that
		// fragment's view exists when read.
		a.setCurrentTabByTag(tab);
		settle();
		View v = a.getSupportFragmentManager().findFragmentByTag(tab).getView();
		return ((PullToRefreshListView) v.findViewById(R.id.list_view)).getRefreshableView();
	}

	/** The IDs of the list's objects. */
	static List<Integer> ids(ListView l) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < l.getCount(); i++) {
			if (l.getItemAtPosition(i) instanceof DPObject)
				ids.add(((DPObject) l.getItemAtPosition(i)).getInt("ID"));
		}
		return ids;
	}

	static void click(ListView l, int id) {
		for (int i = 0; i < l.getCount(); i++) {
			// Clicks the row whose DPObject has that ID and settles; fails if no row has it.
			if (l.getItemAtPosition(i) instanceof DPObject && ((DPObject) l.getItemAtPosition(i)).getInt("ID") == id) {
				l.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		fail("no row " + id);
	}

	private static void edit(OrderListActivity a) {
		// The first child of the title bar's right container toggles edit mode, in which a row
		// click checks the row instead of opening it.
		tap(((ViewGroup) a.getTitleBar().findViewById(R.id.title_bar_right_view_container)).getChildAt(0));
	}

	/**
	 * Gives null once the server has dropped the order, which the delete checks rely on.
	 */
	private static JSONObject order(int id) {
		for (JSONObject o : OrderRoutes.orders(server()))
			if (o.optInt("ID") == id)
				return o;
		return null;
	}

	/** Chooses the refund to the balance (or the original account) and a reason, and confirms. */
	static void applyRefund(Activity a, View root, boolean toBalance) {
		// Picks the refund target, checks the no-time reason on the group directly, and brings
		// each control into reach before using it; the submit must raise the irreversible-refund
		// warning, which is confirmed.
		tap(root.findViewById(toBalance ? R.id.refund_type_dianping : R.id.refund_type_trace));
		reach(root.findViewById(R.id.refund_reason_other));
		((RadioGroup) root.findViewById(R.id.refund_reason)).check(R.id.refund_reason_notime);
		reach(root.findViewById(R.id.apply_for_refund));
		tap(root.findViewById(R.id.apply_for_refund));
		assertTrue(dialogTexts().contains("退款一旦提交，团购券将不能恢复"));
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void ordersAreListedByTabAnUnpaidOneReopensItsOrderOrIsDeletedAndAPaidOneRefunded() throws Exception {
		login("token-1001");
		OrderListActivity a = open("dptuan://alltypeorderlist");
		// The paid tab lists seven orders; the all tab adds the unpaid 7005 at the head.
		assertEquals("[7004, 7003, 7002, 7001, 7006, 7007, 7008]", ids(list(a, "已付款")).toString());
		assertEquals("[7006]", ids(list(a, "退款单")).toString());
		assertTrue(texts(a).contains("1张已退款 ￥35.00"));
		ListView all = list(a, "全部");
		assertEquals("[7005, 7004, 7003, 7002, 7001, 7006, 7007, 7008]", ids(all).toString());
		click(all, 7005);
		// An unpaid order's row reopens its create-order screen with the deal's title and total.
		CreateOrderActivity pay = follow();
		assertEquals("午餐自助1位\n", texts(pay.findViewById(R.id.deal_title)));
		assertEquals("¥128\n", texts(pay.findViewById(R.id.sum)));

		// In edit mode the same row click checks 7005; deleting it removes it from the server and
		// the list and hides the delete bar.
		edit(a);
		click(all, 7005);
		View fragment = a.getSupportFragmentManager().findFragmentByTag("全部").getView();
		tap(fragment.findViewById(R.id.delete_btn));
		assertEquals("订单已删除", toast());
		assertNull(order(7005));
		assertEquals("[7004, 7003, 7002, 7001, 7006, 7007, 7008]", ids(all).toString());
		assertEquals(View.GONE, fragment.findViewById(R.id.delete_layout).getVisibility());

		click(all, 7001);
		OrderDetailActivity d = follow();
		assertTrue(texts(d).contains(" 1234 5678 1234\n"));
		assertTrue(texts(d).contains("未消费"));
		tap(d.findViewById(R.id.coupon_refund));
		Intent refundIntent = started();
		// The refund screen opens from a copy of the intent the detail screen started, keeping
		// refundIntent for the result below.
		OrderRefundActivity r = open(new Intent(refundIntent));
		assertEquals("￥294.00", texts(r.findViewById(R.id.refundAmount)).trim());
		// One minus tap takes a coupon off the refund: 294.00 for three coupons at 98.00 becomes
		// 196.00 for two.
		tap(r.findViewById(R.id.btn_subtraction));
		assertEquals("￥196.00", texts(r.findViewById(R.id.refundAmount)).trim());
		applyRefund(r, r.getWindow().getDecorView(), true);
		assertEquals("退款成功，￥196.00已退至您的账户余额", toast());
		assertTrue(r.isFinishing());
		// The 12.50 balance the last test finds unchanged after a refund to the original account,
		// plus 196.00, gives 208.50; a refund to the balance sets RefundStatus 2.
		assertEquals("208.50", UserRoutes.user(server(), "token-1001").getString("Balance"));
		assertEquals(2, order(7001).getInt("RefundStatus"));

		// Handing RESULT_OK back to the detail screen makes it show the refunded coupons alongside
		// the unused one.
		shadowOf(d).receiveResult(refundIntent, Activity.RESULT_OK, null);
		settle();
		assertTrue(texts(d).contains("已退款"));
		assertTrue(texts(d).contains("未消费"));
	}

	@Test
	public void aRefundedReservationShowsItsRefundAsDone() throws Exception {
		login("token-1001");
		OrderDetailActivity d = open("dptuan://orderdetail?orderid=7004");
		assertTrue(texts(d).contains("在线预约"));
		tap(d.findViewById(R.id.coupon_refund));
		Intent refundIntent = started();
		OrderRefundActivity r = open(new Intent(refundIntent));
		applyRefund(r, r.getWindow().getDecorView(), true);
		// A reservation refund leaves the order with the RefundStatus and Status asserted here,
		// and its detail row then links to the done refund.
		assertEquals(3, order(7004).getInt("RefundStatus"));
		assertEquals(9, order(7004).getInt("Status"));
		shadowOf(d).receiveResult(refundIntent, Activity.RESULT_OK, null);
		settle();
		assertTrue(texts(d).contains("查看退款详情\n已退款"));
	}

	/** The user's order, opened from its row on that tab of my orders. */
	private static OrderDetailActivity detail(String token, String tab, int id) throws Exception {
		login(token);
		OrderListActivity a = open("dptuan://alltypeorderlist");
		click(list(a, tab), id);
		return follow();
	}

	/** A row of the order detail's summary table: a coupon, a reservation, its refund or SMS. */
	private static View row(OrderDetailActivity d, int i) {
		// Children of the summary table in order; which kind each row is depends on the order.
		return ((ViewGroup) d.findViewById(R.id.order_summary)).getChildAt(i);
	}

	@Test
	public void aRefundedOrdersCouponShowsItsRefundDetail() throws Exception {
		OrderDetailActivity d = detail("token-1001", "退款单", 7006);
		assertTrue(texts(row(d, 0)).contains("已退款"));
		tap(row(d, 0));
		RefundDetailActivity r = follow();
		assertEquals("退款状态\n已退款\n退款金额\n￥35.00\n提交退款申请\n2023-11-04 20:13\n退款已退至账户余额\n2023-11-04 20:13\n",
				texts(r.findViewById(R.id.content_view)));
	}

	@Test
	public void aTicketOrderReservesADayOfTheComingWeek() throws Exception {
		OrderDetailActivity d = detail("token-1001", "已付款", 7004);
		assertTrue(texts(row(d, 0)).startsWith("在线预约\n有效期至"));
		tap(row(d, 0));
		TuanTicketReservationActivity r = follow();
		assertTrue(texts(r), texts(r).contains("美甲坊日式美甲1次，节假日通用\n请选择预约日期（有效期至2031-01-01）"));
		ListView days = (ListView) r.findViewById(android.R.id.list);
		// The date list has seven days; the third is picked and its text kept to compare with the
		// stored date.
		assertEquals(7, days.getCount());
		String day = (String) days.getItemAtPosition(2);
		days.performItemClick(null, 2, 2);
		settle();
		assertEquals("预约已提交，请等待商家确认", toast());
		assertTrue(r.isFinishing());
		assertEquals(10, order(7004).getInt("Status"));
		JSONObject reservation = order(7004).getJSONObject("RelativeDeal").getJSONObject("Reservation");
		assertEquals(2, reservation.getInt("Status"));
		// The stored date is a timestamp; formatted as yyyy-MM-dd in GMT+8 it must equal the row
		// picked.
		assertEquals(day, Utils.formatDate2TimeZone(reservation.getLong("Date"), "yyyy-MM-dd", "GMT+8"));
		OrderDetailActivity again = open("dptuan://orderdetail?orderid=7004");
		assertTrue(texts(row(again, 0)), texts(row(again, 0)).startsWith("预约日期\n" + day + " "));
		// A second reservation of the now reserved order is refused with a toast.
		open("dptuan://tuanticketreservation?orderid=7004");
		assertEquals("该订单不能预约", toast());
	}

	@Test
	public void aTripOrdersEntryVoucherIsSentToTheGivenPhone() throws Exception {
		OrderDetailActivity d = detail("token-1002", "全部", 7101);
		assertTrue(texts(row(d, 0)).contains("预约完成"));
		tap(row(d, 1));
		SendTripTicketMsgActivity s = follow();
		assertEquals("美甲坊日式美甲1次，节假日通用\n出游日期 2031-01-01", texts(s.findViewById(R.id.title)).trim());
		((EditText) s.findViewById(R.id.phone)).setText("1391234");
		tap(s.findViewById(R.id.submit));
		assertEquals("请输入正确的手机号码", toast());
		((EditText) s.findViewById(R.id.phone)).setText("13912345678");
		tap(s.findViewById(R.id.submit));
		assertEquals("入园凭证已发送至13912345678", toast());
		assertTrue(s.isFinishing());
		assertEquals("[{\"OrderId\":7101,\"Phone\":\"13912345678\"}]", server().state("tripticketmsgs", null).toString());
	}

	@Test
	public void aDeliveryOrderShowsItsDeliveryAndLogistics() throws Exception {
		login("token-1001");
		OrderDetailActivity d = open("dptuan://orderdetail?orderid=7007");
		assertTrue(texts(d).contains("配送信息\n查看物流\n顺丰速运 SF1000000001"));
		assertTrue(texts(d).contains("收货地址\n上海市黄浦区人民大道1号\n配送方式\n工作日送货"));
		// label2 opens the logistics fragment in the content area, starting with the carrier line
		// and the receiver.
		tap(d.findViewById(R.id.label2));
		View logistics = d.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		assertTrue(texts(logistics).startsWith("顺丰速运 SF1000000001\n收货人\n小明 13800000001\n"));
	}

	@Test
	public void aSecondDeleteDeletesTheRowsThenChecked() throws Exception {
		login("token-1001");
		OrderListActivity a = open("dptuan://orderlist?tab=paid");
		ListView paid = list(a, "已付款");
		View fragment = a.getSupportFragmentManager().findFragmentByTag("已付款").getView();
		// Deleting leaves edit mode, so edit() is pressed again before the second delete; the
		// button counts the checked rows.
		edit(a);
		click(paid, 7002);
		assertEquals("删除(1)", texts(fragment.findViewById(R.id.delete_btn)).trim());
		tap(fragment.findViewById(R.id.delete_btn));
		assertNull(order(7002));
		edit(a);
		click(paid, 7006);
		tap(fragment.findViewById(R.id.delete_btn));
		assertNull(order(7006));
		assertEquals("[7004, 7003, 7001, 7007, 7008]", ids(paid).toString());
	}

	@Test
	public void anUnpaidTicketOrOrderGoesToThePayScreenWhichLeavesItUnpaid() throws Exception {
		login("token-1001");
		ListView tickets = ((PullToRefreshListView) open("dptuan://mymovieticket").findViewById(R.id.list_view)).getRefreshableView();
		// The second ticket row's view is built through the adapter at the header count plus 1 and
		// its pay button tapped.
		tap(tickets.getAdapter().getView(tickets.getHeaderViewsCount() + 1, null, tickets).findViewById(R.id.pay_now));
		Activity pay = follow();
		assertTrue(texts(pay), texts(pay).contains("熊猫总动员 1张\n订单号：5002\n"));
		tap(withText(pay.getWindow().getDecorView(), "确认支付"));
		assertEquals("支付未完成", toast());
		// Leaving the unfinished payment starts the home address and nothing more, and the pay
		// screen closes.
		assertEquals("dptuan://home", started().getDataString());
		assertNull(started());
		assertTrue(pay.isFinishing());

		ListView all = list(open("dptuan://alltypeorderlist"), "全部");
		assertEquals(7005, ((DPObject) all.getItemAtPosition(all.getHeaderViewsCount())).getInt("ID"));
		tap(all.getAdapter().getView(all.getHeaderViewsCount(), null, all).findViewById(R.id.pay));
		pay = follow();
		assertTrue(texts(pay), texts(pay).contains("午餐自助1位\n订单号：7005\n"));
		tap(withText(pay.getWindow().getDecorView(), "确认支付"));
		// For the order no screen is started, the pay screen closes, and 7005's stored Status is
		// asserted to be 1.
		assertNull(started());
		assertTrue(pay.isFinishing());
		assertEquals(1, order(7005).getInt("Status"));
	}

	@Test
	public void theLotteryListShowsTheLotteryEntriesOnItsTabAfterLogin() throws Exception {
		open("dptuan://lotterylist");
		// Logged out, the lottery list first starts the login address.
		assertEquals("dptuan://login", started().getDataString());
		login("token-1001");
		DealDetailInfoActivity deal = open("dptuan://tuandeal?id=107");
		// Buying deal 107 and submitting creates the newest order on the server, which the lottery
		// tab must list.
		tap(deal.findViewById(R.id.btn_buy));
		tap(((CreateOrderActivity) follow()).findViewById(R.id.submit));
		MainActivity main = open("dptuan://my");
		// Drains the screens the my tab started, so the next started() is the lottery list's.
		while (started() != null)
			;
		tap(main.getSupportFragmentManager().findFragmentByTag("我的").getView().findViewById(R.id.my_user_lottery));
		LotteryListActivity l = follow();
		assertEquals("抽奖单", ((TabHost) l.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		List<String> shown = new ArrayList<String>();
		// Every list in the window is read; one of them must hold the newest server order, then
		// 7008.
		for (ListView list : lists(l.getWindow().getDecorView()))
			shown.add(ids(list).toString());
		List<JSONObject> orders = OrderRoutes.orders(server());
		assertTrue(shown.toString(), shown.contains("[" + orders.get(orders.size() - 1).getInt("ID") + ", 7008]"));
		assertTrue(texts(l).contains("海底捞0元抽奖双人餐，节假日通用\n100001\n正在进行"));
		assertTrue(texts(l).contains("100023,100024"));
	}

	static Object call(String path, String... params) {
		// params go to mapiPost as given, name then value; on error the server's message content
		// is returned in place of the result, so one assertion can compare either.
		MApiResponse r = DPApplication.instance().mapiService().execSync(BasicMApiRequest.mapiPost(server().domain() + path, params));
		return r.error() != null ? r.message().content() : r.result();
	}

	@Test
	public void refundsTakeOnlyUnusedCouponsAtTheirPriceAndToTheOriginalAccountStayRefunding() throws Exception {
		// 90 is refused: the amount must match the coupon's price, 98 as the accepted call below
		// shows.
		assertEquals("退款金额不对", call("submitrefundgn.bin", "token", "token-1001", "orderid", "7001", "receiptid", "5001", "amount", "90",
				"type", "1", "reason", "1"));
		assertEquals("该订单没有可退款的团购券", call("refundgn.bin", "token", "token-1001", "orderid", "7002"));
		// The token-1002 user cannot reach order 7001, which belongs to user 1001.
		assertEquals("订单不存在", call("refundgn.bin", "token", "token-1002", "orderid", "7001"));
		assertEquals("团购券5002不能退款", call("submitrefundgn.bin", "token", "token-1001", "orderid", "7001", "receiptid", "5002",
				"amount", "98", "type", "1", "reason", "1"));
		// Type 2 refunds to the original account, so the balance stays 12.50 and RefundStatus is
		// 1, leaving the refund in progress.
		DPObject ok = (DPObject) call("submitrefundgn.bin", "token", "token-1001", "orderid", "7001", "receiptid", "5001", "amount", "98",
				"type", "2", "reason", "6");
		assertEquals("退款申请已提交，￥98.00将退回原支付账户", ok.getString("Content"));
		assertEquals("12.50", UserRoutes.user(server(), "token-1001").getString("Balance"));
		assertEquals(1, order(7001).getInt("RefundStatus"));
		// The refunded coupon's row shows Status 5 and its receipt code; the other rows keep their
		// ids, and coupon 5001 leaves the deal coupon store.
		DPObject[] rows = ((DPObject) call("couponlistbyorderidgn.bin", "token", "token-1001", "orderid", "7001")).getArray("List");
		assertEquals(5, rows[0].getInt("Status"));
		assertEquals("123456781234", rows[0].getObject("RefundInfo").getString("ReceiptList"));
		assertEquals("[5004, 5007]", String.valueOf(ids(rows)));
		assertFalse(DealRoutes.coupons(server()).toString().contains("\"ID\":5001"));
	}

	private static List<Integer> ids(DPObject[] rows) {
		List<Integer> ids = new ArrayList<Integer>();
		// Starts at 1 because the first row, the refunded coupon, is checked on its own.
		for (int i = 1; i < rows.length; i++)
			ids.add(rows[i].getInt("ID"));
		return ids;
	}
}
