/*
 * Covers the coupon list, the detail screen reached from it, sending a coupon to a phone through a
 * dialog, and refunds. It also covers the cell-based detail screen and the sendgroupongn.bin
 * rules, which are called directly through OrdersTest.call. Helpers from OrdersTest and Screens
 * drive the UI, and the DebugTuanApplication server's state confirms each effect.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.OrdersTest.*;
import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.dianping.archive.DPObject;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.DealRoutes;
import com.dianping.t.server.OrderRoutes;
import com.dianping.t.ui.fragment.CouponRefundFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** My coupons: the list, a coupon's page, sending it to a phone, and refunding. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class CouponsTest {
	static ListView list(CouponListActivity c) {
		return (ListView) c.findViewById(android.R.id.list);
	}

	/**
	 * Depth-first search that returns the first EditText in the tree, or null; it finds the phone
	 * field in a dialog without using its id.
	 */
	private static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null)
				return e;
		}
		return null;
	}

	@Test
	public void couponsAreListedOpenedSentToAPhoneAndRefunded() throws Exception {
		login("token-1001");
		CouponListActivity c = open("dptuan://couponlist");
		// Rows keep the server's order, which is not sorted by ID.
		assertEquals("[5001, 5004, 5007, 5005]", ids(list(c)).toString());
		click(list(c), 5001);
		CouponDetailInfoActivity d = follow();
		assertTrue(texts(d).contains("小肥羊双人火锅套餐"));
		assertTrue(texts(d).contains("1234 5678 1234"));

		tap(d.findViewById(R.id.send_to_my_phone));
		assertTrue(dialogTexts().contains("请输入手机号码"));
		// Types into the latest dialog's phone field before its positive button is pressed.
		editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText("13912345678");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("团购券已发送至13912345678", toast());
		assertEquals("13912345678", OrderRoutes.sent(DebugTuanApplication.server()).get(0).getString("Phone"));

		tap(d.findViewById(R.id.apply_for_refund));
		View refund = d.getSupportFragmentManager().findFragmentById(android.R.id.content).getView();
		// The refund starts at 3 coupons; two taps leave 1, for a refund of 98.00.
		assertEquals("3", texts(refund.findViewById(R.id.refundCount)).trim());
		tap(refund.findViewById(R.id.btn_subtraction));
		tap(refund.findViewById(R.id.btn_subtraction));
		assertEquals("￥98.00", texts(refund.findViewById(R.id.refundAmount)).trim());
		applyRefund(d, refund, true);
		assertEquals("退款成功，￥98.00已退至您的账户余额", toast());
		// The refund removed coupon 5007 from the store, even though the page was opened from
		// 5001.
		assertFalse(DealRoutes.coupons(DebugTuanApplication.server()).toString().contains("\"ID\":5007"));
		Intent back = started();
		assertEquals("dptuan://couponlist", back.getDataString());
		assertEquals("[5001, 5004, 5005]", ids(list((CouponListActivity) open(back))).toString());
	}

	@Test
	public void theCellVersionOfTheCouponPageOffersTheRefund() throws Exception {
		login("token-1001");
		// Takes the first coupon of filter 1 from the route's response so that the cell screen can
		// be opened directly with it as an extra.
		DPObject coupon = ((DPObject) call("couponlistgn.bin", "token", "token-1001", "filter", "1")).getArray("List")[0];
		CouponDetailAgentActivity a = open(new Intent(RuntimeEnvironment.getApplication(), CouponDetailAgentActivity.class).putExtra("coupon", coupon));
		assertTrue(texts(a).contains("小肥羊双人火锅套餐"));
		assertTrue(texts(a).contains(" 1234 5678 1234"));
		View button = a.findViewById(R.id.coupon_refund);
		assertTrue(button != null && button.isShown());
		tap(button);
		assertTrue(a.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof CouponRefundFragment);
	}

	@Test
	public void aCouponIsSentOnlyWhenUsableToAWellFormedPhoneAndOncePerCall() throws Exception {
		// Checks in turn a short phone number, unusable coupon 5002, and user 1002 asking for
		// 5001, which the route reports as not existing.
		assertEquals("请输入正确的手机号码", call("sendgroupongn.bin", "token", "token-1001", "phone", "1391234", "callid", "a", "couponid", "5001"));
		assertEquals("该团购券已不能使用", call("sendgroupongn.bin", "token", "token-1001", "phone", "13912345678", "callid", "a", "couponid", "5002"));
		assertEquals("团购券不存在", call("sendgroupongn.bin", "token", "token-1002", "phone", "13912345678", "callid", "a", "couponid", "5001"));
		// Two calls with the same callid send once, and the failed calls above sent nothing, so
		// exactly one send is stored.
		call("sendgroupongn.bin", "token", "token-1001", "phone", "13912345678", "callid", "b", "couponid", "5001");
		call("sendgroupongn.bin", "token", "token-1001", "phone", "13912345678", "callid", "b", "couponid", "5001");
		assertEquals(1, OrderRoutes.sent(DebugTuanApplication.server()).size());
	}
}
