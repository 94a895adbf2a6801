package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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
			if (l.getItemAtPosition(i) instanceof DPObject && ((DPObject) l.getItemAtPosition(i)).getInt("ID") == id) {
				l.performItemClick(null, i, i);
				settle();
				return;
			}
		}
		fail("no row " + id);
	}

	private static void edit(OrderListActivity a) {
		tap(((ViewGroup) a.getTitleBar().findViewById(R.id.title_bar_right_view_container)).getChildAt(0));
	}

	private static JSONObject order(int id) {
		for (JSONObject o : OrderRoutes.orders(server()))
			if (o.optInt("ID") == id)
				return o;
		return null;
	}

	/** Chooses the refund to the balance (or the original account) and a reason, and confirms. */
	static void applyRefund(Activity a, View root, boolean toBalance) {
		tap(root.findViewById(toBalance ? R.id.refund_type_dianping : R.id.refund_type_trace));
		((RadioGroup) root.findViewById(R.id.refund_reason)).check(R.id.refund_reason_notime);
		tap(root.findViewById(R.id.apply_for_refund));
		assertTrue(dialogTexts().contains("退款一旦提交，团购券将不能恢复"));
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void ordersAreListedByTabAnUnpaidOneReopensItsOrderOrIsDeletedAndAPaidOneRefunded() throws Exception {
		login("token-1001");
		OrderListActivity a = open("dptuan://alltypeorderlist");
		assertEquals("[7004, 7003, 7002, 7001, 7006, 7007, 7008]", ids(list(a, "已付款")).toString());
		assertEquals("[7006]", ids(list(a, "退款单")).toString());
		assertTrue(texts(a).contains("1张已退款 ￥35.00"));
		ListView all = list(a, "全部");
		assertEquals("[7005, 7004, 7003, 7002, 7001, 7006, 7007, 7008]", ids(all).toString());
		click(all, 7005);
		CreateOrderActivity pay = follow();
		assertEquals("午餐自助1位\n", texts(pay.findViewById(R.id.deal_title)));
		assertEquals("¥128\n", texts(pay.findViewById(R.id.sum)));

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
		OrderRefundActivity r = open(new Intent(refundIntent));
		assertEquals("￥294.00", texts(r.findViewById(R.id.refundAmount)).trim());
		tap(r.findViewById(R.id.btn_subtraction));
		assertEquals("￥196.00", texts(r.findViewById(R.id.refundAmount)).trim());
		applyRefund(r, r.getWindow().getDecorView(), true);
		assertEquals("退款成功，￥196.00已退至您的账户余额", toast());
		assertTrue(r.isFinishing());
		assertEquals("208.50", UserRoutes.user(server(), "token-1001").getString("Balance"));
		assertEquals(2, order(7001).getInt("RefundStatus"));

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
		assertEquals(3, order(7004).getInt("RefundStatus"));
		assertEquals(9, order(7004).getInt("Status"));
		shadowOf(d).receiveResult(refundIntent, Activity.RESULT_OK, null);
		settle();
		assertTrue(texts(d).contains("查看退款详情\n已退款"));
	}

	@Test
	public void aDeliveryOrderShowsItsDeliveryAndLogistics() throws Exception {
		login("token-1001");
		OrderDetailActivity d = open("dptuan://orderdetail?orderid=7007");
		assertTrue(texts(d).contains("配送信息\n查看物流\n顺丰速运 SF1000000001"));
		assertTrue(texts(d).contains("收货地址\n上海市黄浦区人民大道1号\n配送方式\n工作日送货"));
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
	public void theLotteryListShowsTheLotteryEntriesOnItsTabAfterLogin() throws Exception {
		open("dptuan://lotterylist");
		assertEquals("dptuan://login", started().getDataString());
		login("token-1001");
		DealDetailInfoActivity deal = open("dptuan://tuandeal?id=107");
		tap(deal.findViewById(R.id.btn_buy));
		tap(((CreateOrderActivity) follow()).findViewById(R.id.submit));
		MainActivity main = open("dptuan://my");
		while (started() != null)
			;
		tap(main.getSupportFragmentManager().findFragmentByTag("我的").getView().findViewById(R.id.my_user_lottery));
		LotteryListActivity l = follow();
		assertEquals("抽奖单", ((TabHost) l.findViewById(android.R.id.tabhost)).getCurrentTabTag());
		List<String> shown = new ArrayList<String>();
		for (ListView list : lists(l.getWindow().getDecorView()))
			shown.add(ids(list).toString());
		assertTrue(shown.toString(), shown.contains("[7009, 7008]"));
		assertTrue(texts(l).contains("海底捞0元抽奖双人餐，节假日通用\n100001\n正在进行"));
		assertTrue(texts(l).contains("100023,100024"));
	}

	static Object call(String path, String... params) {
		MApiResponse r = DPApplication.instance().mapiService().execSync(BasicMApiRequest.mapiPost(server().domain() + path, params));
		return r.error() != null ? r.message().content() : r.result();
	}

	@Test
	public void refundsTakeOnlyUnusedCouponsAtTheirPriceAndToTheOriginalAccountStayRefunding() throws Exception {
		assertEquals("退款金额不对", call("submitrefundgn.bin", "token", "token-1001", "orderid", "7001", "receiptid", "5001", "amount", "90",
				"type", "1", "reason", "1"));
		assertEquals("该订单没有可退款的团购券", call("refundgn.bin", "token", "token-1001", "orderid", "7002"));
		assertEquals("订单不存在", call("refundgn.bin", "token", "token-1002", "orderid", "7001"));
		assertEquals("团购券5002不能退款", call("submitrefundgn.bin", "token", "token-1001", "orderid", "7001", "receiptid", "5002",
				"amount", "98", "type", "1", "reason", "1"));
		DPObject ok = (DPObject) call("submitrefundgn.bin", "token", "token-1001", "orderid", "7001", "receiptid", "5001", "amount", "98",
				"type", "2", "reason", "6");
		assertEquals("退款申请已提交，￥98.00将退回原支付账户", ok.getString("Content"));
		assertEquals("12.50", UserRoutes.user(server(), "token-1001").getString("Balance"));
		assertEquals(1, order(7001).getInt("RefundStatus"));
		DPObject[] rows = ((DPObject) call("couponlistbyorderidgn.bin", "token", "token-1001", "orderid", "7001")).getArray("List");
		assertEquals(5, rows[0].getInt("Status"));
		assertEquals("123456781234", rows[0].getObject("RefundInfo").getString("ReceiptList"));
		assertEquals("[5004, 5007]", String.valueOf(ids(rows)));
		assertFalse(DealRoutes.coupons(server()).toString().contains("\"ID\":5001"));
	}

	private static List<Integer> ids(DPObject[] rows) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 1; i < rows.length; i++)
			ids.add(rows[i].getInt("ID"));
		return ids;
	}
}
