/*
 * Walks the purchase flow from a deal page through the order screen and the cashier to each
 * payment channel. It checks both the screens and the server's stored orders, users, coupons and
 * bindings. createOrder, cashier and cardForm build on one another, each following the activity
 * the previous screen started, so every test works on an order it has just created. The static
 * fields MobileSecurePayer.paid and UPOMP.paidMerchantOrderId outlive a test, which is why
 * unpaid() clears them after each one.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.Until.config;
import static com.dianping.t.Until.until;
import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alipay.android.appDemo4.MobileSecurePayer;
import com.dianping.archive.DPObject;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.AccountRoutes;
import com.dianping.t.server.BuyRoutes;
import com.dianping.t.server.DealRoutes;
import com.dianping.t.server.OrderRoutes;
import com.dianping.t.server.Server;
import com.dianping.t.server.UserRoutes;
import com.dianping.t.ui.fragment.BankBindFailureFromPay;
import com.dianping.t.ui.fragment.BaseListFragment;
import com.dianping.t.ui.fragment.DealBuyResultWithRecommendFragment;
import com.dianping.t.ui.fragment.DiscountListFragment;
import com.dianping.t.widget.TwoLineRadio;
import com.unionpay.upomp.bypay.util.UPOMP;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

/** Buying a deal: the order, the cashier and its channels, one-key bank pay, and the total, discount and limit rules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class BuyingTest {
	/**
	 * The same server instance answers the app's requests, so the lists read through the route
	 * classes reflect what the screens sent.
	 */
	private final Server server = DebugTuanApplication.server();

	@After
	public void unpaid() {
		MobileSecurePayer.paid = false;
		UPOMP.paidMerchantOrderId = null;
	}

	/** The order screen of the deal's first option, reached from the deal page as the user does, with the config the app loads at its start. */
	private CreateOrderActivity createOrder(String token, int deal) throws Exception {
		// Turns enableNewPay off before login and the deal page, so every screen reached is built
		// with that setting.
		config("enableNewPay", false);
		login(token);
		DealDetailInfoActivity a = open("dptuan://tuandeal?id=" + deal);
		tap(a.findViewById(R.id.btn_buy));
		Fragment options = a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// When buying first shows a list fragment of options, clicking row 0 picks the first
		// option. Otherwise follow() takes the order screen that the buy tap started.
		if (options instanceof BaseListFragment)
			((BaseListFragment) options).getListView().performItemClick(null, 0, 0);
		return follow();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps + or - toward n, as far as the screen lets. */
	private static void count(CreateOrderActivity c, int n) {
		// Reads the shown count before each tap and stops once it equals n or after 20 taps. For
		// example, count(c, 12) from 1 taps + nine times to reach 10, then keeps tapping the
		// disabled + button until i reaches 20.
		for (int i = 0, now; i < 20 && (now = Integer.parseInt(text(c, R.id.edit_num))) != n; i++)
			tap(c.findViewById(now < n ? R.id.btn_add : R.id.btn_subtraction));
	}

	/** The cashier of a new order of n of deal 101's first option (98 each). */
	private ConfirmOrderActivity cashier(String token, int n) throws Exception {
		CreateOrderActivity c = createOrder(token, 101);
		count(c, n);
		tap(c.findViewById(R.id.submit));
		ConfirmOrderActivity a = follow();
		reach(a.findViewById(R.id.confirm));
		return a;
	}

	private JSONObject lastOrder() {
		List<JSONObject> orders = OrderRoutes.orders(server);
		// Treats the last stored order as the one this test created; it throws when there are no
		// orders.
		return orders.get(orders.size() - 1);
	}

	private static void choose(Activity a, String paymentType) {
		ViewGroup radios = (ViewGroup) a.findViewById(R.id.pay_radio_layout);
		for (int i = 0; i < radios.getChildCount(); i++) {
			// Each radio carries its payment DPObject as its tag, and only TwoLineRadio children
			// are checked. A type with no matching radio taps nothing and leaves the current
			// choice in place.
			if (radios.getChildAt(i) instanceof TwoLineRadio && paymentType.equals(((DPObject) radios.getChildAt(i).getTag()).getString("ID")))
				tap(radios.getChildAt(i));
		}
	}

	private static Fragment top(Activity a) {
		// The fragment placed over the activity's content, where result and failure pages appear;
		// the cast needs a support FragmentActivity.
		return ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/** One-key pay for a new order: the card form of the bank listed second, sent with that card number. */
	private BankInfoEditorActivity cardForm(String card) throws Exception {
		ConfirmOrderActivity a = cashier("token-1001", 1);
		choose(a, "alipay_onekey:fastpay");
		tap(a.findViewById(R.id.confirm));
		ListView list = (ListView) ((BankListActivity) follow()).findViewById(R.id.bankList);
		// Fails early if the bank order changes, since the card numbers the tests pass in are
		// chosen for the bank at index 1.
		assertEquals("招商银行储蓄卡", ((DPObject) list.getItemAtPosition(1)).getString("BankName"));
		list.performItemClick(null, 1, 1);
		BankInfoEditorActivity editor = follow();
		type(editor, R.id.bank_card_no, card);
		type(editor, R.id.user_name, "王小明");
		type(editor, R.id.user_identity, "310101199001011234");
		type(editor, R.id.user_mobile, "13800000001");
		tap(editor.findViewById(R.id.confirm_register));
		return editor;
	}

	/**
	 * Used where the screen's answer arrives asynchronously, so the condition is polled through
	 * Until.until instead of being asserted once.
	 */
	private static void waitFor(String what, Callable<Boolean> c) throws Exception {
		until(what, c);
	}

	@Test
	public void anOrderIsCreatedFromADealWithinItsQuantityLimits() throws Exception {
		CreateOrderActivity c = createOrder("token-1001", 101);
		// Passing texts(c) as the message prints every shown text when the check fails.
		assertTrue(texts(c), texts(c).contains("双人火锅套餐") && texts(c).contains("¥98") && texts(c).contains("138****0001"));
		assertEquals("1", text(c, R.id.edit_num));
		// Asking for 12 stops at 10, the most the screen allows, with + disabled.
		count(c, 12);
		assertEquals("10", text(c, R.id.edit_num));
		assertFalse(c.findViewById(R.id.btn_add).isEnabled());
		count(c, 2);
		// 2 × 98 = 196.
		assertEquals("¥196", text(c, R.id.sum));
		tap(c.findViewById(R.id.submit));
		Intent cashier = started();
		assertEquals("dptuan://confirmorder", cashier.getDataString());
		JSONObject o = lastOrder();
		// An unpaid order has Status 1; the tests that pay see it move to 2.
		assertEquals(1, o.getInt("Status"));
		assertEquals("196.00", o.getString("TotalPrice"));
		assertEquals(o.getInt("ID"), ((DPObject) cashier.getParcelableExtra("payment_info")).getInt("ID"));

		ConfirmOrderActivity a = open(cashier);
		// Of the 196, the user's balance of 12.50 is applied, leaving 196 − 12.50 = 183.5 for the
		// client channel.
		assertTrue(texts(a), texts(a).contains("¥12.50") && texts(a).contains("¥ 183.5") && texts(a).contains("支付宝客户端支付"));
	}

	@Test
	public void eachThirdPartyChannelEndsUnpaidWithTheScreensMessage() throws Exception {
		ConfirmOrderActivity a = cashier("token-1001", 1);
		choose(a, "alipay_client");
		tap(a.findViewById(R.id.confirm));
		// The client channel ends in a dialog that shows its status code.
		assertTrue(dialogTexts(), dialogTexts().contains("状态码:{6001}"));

		choose(a, "alipay_wap");
		tap(a.findViewById(R.id.confirm));
		Intent web = started();
		assertEquals("dptuan://payweb", web.getDataString());
		assertTrue(web.getStringExtra("url").contains("/alipaywap.html?out_trade_no=" + lastOrder().getInt("ID")));
		// Cancels the web page, as a user backing out would.
		shadowOf(a).receiveResult(web, Activity.RESULT_CANCELED, null);

		choose(a, "weixinpay");
		tap(a.findViewById(R.id.confirm));
		assertTrue(dialogTexts(), dialogTexts().contains("您尚未安装微信"));

		// From here on, startActivity fails unless the intent resolves in the manifest, so the
		// UnionPay start must reach a declared activity.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		choose(a, "upomp");
		tap(a.findViewById(R.id.confirm));
		assertEquals("dptuan://unionpay", started().getDataString());
		// The cashier is paused and then resumed to mimic returning from the plugin, and settle
		// lets its resume work finish.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		settle();

		choose(a, "dallanex");
		tap(a.findViewById(R.id.confirm));
		Intent request = started();
		// Opens a copy of the SDK intent, then feeds the SDK screen's result back to the cashier
		// by hand.
		Activity sdk = open(new Intent(request));
		assertTrue(texts(sdk), texts(sdk).contains("交易号：" + lastOrder().getString("MerchantOrderID")));
		tap(withText(sdk.getWindow().getDecorView(), "确认支付"));
		shadowOf(a).receiveResult(request, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
		settle();
		assertTrue(dialogTexts(), dialogTexts().contains("支付未完成"));

		// After all five channels, no result page is shown, the order keeps Status 1 and the
		// balance is still 12.50.
		assertFalse(top(a) instanceof DealBuyResultWithRecommendFragment);
		assertEquals(1, lastOrder().getInt("Status"));
		assertEquals("12.50", UserRoutes.user(server, "token-1001").getString("Balance"));
	}

	@Test
	public void anOrderTheBalanceCoversIsPaidAndShowsItsCoupons() throws Exception {
		UserRoutes.user(server, "token-1001").put("Balance", "300.00");
		ConfirmOrderActivity a = cashier("token-1001", 3);
		// 3 × 98 = 294 is under the 300 balance, so nothing is left to pay and the channel choice
		// is hidden.
		assertEquals("¥ 0", text(a, R.id.pay_money));
		assertFalse(a.findViewById(R.id.pay_option_layout).isShown());
		tap(a.findViewById(R.id.confirm));
		JSONObject o = lastOrder();
		assertEquals(2, o.getInt("Status"));
		// 300 − 294 = 6.00.
		assertEquals("6.00", UserRoutes.user(server, "token-1001").getString("Balance"));
		int coupons = 0;
		// Counts the stored coupons that belong to this order; buying 3 yields 3.
		for (JSONObject coupon : DealRoutes.coupons(server))
			coupons += coupon.getInt("OrderId") == o.getInt("ID") ? 1 : 0;
		assertEquals(3, coupons);
		assertTrue(top(a) instanceof DealBuyResultWithRecommendFragment);
		String shown = texts(top(a).getView());
		assertTrue(shown, shown.contains("团购券1") && shown.contains("团购券3") && shown.contains("查看团购券"));
	}

	@Test
	public void aPrepaidCardBoughtIsAmongTheUsersCards() throws Exception {
		UserRoutes.user(server, "token-1001").put("Balance", "300.00");
		CreateOrderActivity c = createOrder("token-1001", 131);
		tap(c.findViewById(R.id.submit));
		ConfirmOrderActivity a = follow();
		tap(a.findViewById(R.id.confirm));
		assertTrue(top(a) instanceof DealBuyResultWithRecommendFragment);
		tap(top(a).getView().findViewById(R.id.button1));
		Intent next;
		// Skips the other started screens until the card list; if none matches, next ends up null.
		while ((next = started()) != null && !"dptuan://prepaidcardlist".equals(next.getDataString()))
			;
		PrepaidCardListActivity cards = open(next);
		String shown = texts(cards.findViewById(R.id.content_view));
		// The card number is 8800 followed by six digits, and the balance is 100.
		assertTrue(shown, shown.matches("美甲坊100元储值卡，全店通用\n卡号 8800\\d{6}  余额 ￥100\n"));
	}

	@Test
	public void aUnionPayPaymentTheStandInPaysIsNotifiedAndCompletes() throws Exception {
		ConfirmOrderActivity a = cashier("token-1001", 1);
		choose(a, "upomp");
		tap(a.findViewById(R.id.confirm));
		// Sets this order's merchant ID on UPOMP before the plugin screen is followed; unpaid()
		// clears it after the test.
		UPOMP.paidMerchantOrderId = lastOrder().getString("MerchantOrderID");
		Activity plugin = follow();
		// One unit of 98 less the 12.50 balance leaves 85.50.
		assertTrue(texts(plugin), texts(plugin).contains("订单号：" + UPOMP.paidMerchantOrderId + "\n金额：85.50元"));
		tap(withText(plugin.getWindow().getDecorView(), "确认支付"));
		assertTrue(plugin.isFinishing());
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
		settle();
		assertEquals(2, lastOrder().getInt("Status"));
		// The payment used the whole balance, so it is left at 0.00.
		assertEquals("0.00", UserRoutes.user(server, "token-1001").getString("Balance"));
		assertTrue(top(a) instanceof DealBuyResultWithRecommendFragment);
	}

	@Test
	public void oneKeyPayBindsACardChecksTheSmsCodeFailsTheChargeAndUnbinds() throws Exception {
		BankInfoEditorActivity editor = cardForm("6225880000001232");
		// The form rejects this card number with an error on the field; the next number, differing
		// only in the last digit, is accepted.
		assertEquals("银行卡号有误，请核对", ((EditText) editor.findViewById(R.id.bank_card_no)).getError().toString());
		type(editor, R.id.bank_card_no, "6225880000001231");
		tap(editor.findViewById(R.id.confirm_register));
		// Binding answers asynchronously. Peeking instead of taking the intent leaves the confirm
		// screen queued for follow() below.
		waitFor("the bound card", new Callable<Boolean>() {
			public Boolean call() {
				Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
				return next != null && "dptuan://onekeypayconfirmorder".equals(next.getDataString());
			}
		});
		// The binding for user 1001 is stored with Status "1" here; the bank-mismatch test below
		// sees "2".
		assertEquals("1", BuyRoutes.bindings(server).get(1001).getString("Status"));

		ConfirmOrderOnekeyActivity pay = follow();
		assertTrue(texts(pay), texts(pay).contains("138****0001") && texts(pay).contains("￥85.5"));
		// A wrong code sets an error on the field, and the order stays unpaid.
		type(pay, R.id.pay_cert_no, "000000");
		tap(pay.findViewById(R.id.btn_confirm));
		assertEquals("验证码错误，请重新输入", ((EditText) pay.findViewById(R.id.pay_cert_no)).getError().toString());
		// Uses the code the server generated for the phone typed into the card form.
		type(pay, R.id.pay_cert_no, AccountRoutes.codes(server).get("13800000001"));
		tap(pay.findViewById(R.id.btn_confirm));
		Fragment failure = top(pay);
		assertTrue(failure instanceof BankBindFailureFromPay);
		String shown = texts(failure.getView());
		// The failure page offers other channels but not one-key pay again.
		assertTrue(shown, shown.contains("银行卡余额不足，扣款未成功") && shown.contains("支付宝客户端支付") && !shown.contains("一键支付"));
		assertEquals(1, lastOrder().getInt("Status"));

		tap(failure.getView().findViewById(R.id.change_bind_item));
		// Confirming the change deletes the binding, and the bank list is started again.
		press(DialogInterface.BUTTON_POSITIVE);
		assertNull(BuyRoutes.bindings(server).get(1001));
		Intent next;
		while ((next = started()) != null && !"dptuan://banklist".equals(next.getDataString()))
			;
		assertNotNull(next);
	}

	@Test
	public void aCardNotOfTheChosenBankGetsTheFailurePage() throws Exception {
		// This number does not belong to the chosen bank, so the binding gets Status "2" and a
		// failure page covers the form.
		final BankInfoEditorActivity editor = cardForm("6222000000001239");
		waitFor("the failure page", new Callable<Boolean>() {
			public Boolean call() {
				return top(editor) instanceof BankBindFailureFromPay;
			}
		});
		String shown = texts(top(editor).getView());
		assertTrue(shown, shown.contains("卡号与所选银行不符，未能开通"));
		assertEquals("2", BuyRoutes.bindings(server).get(1001).getString("Status"));
	}

	@Test
	public void theTotalLessTheBalanceAndAChosenDiscountOrPromoCodeIsWhatIsLeftToPay() throws Exception {
		ConfirmOrderActivity a = cashier("token-1001", 2);
		assertEquals("¥ 183.5", text(a, R.id.pay_money));
		tap(a.findViewById(R.id.discount_layout));
		ListView discounts = ((DiscountListFragment) top(a)).getListView();
		assertEquals("新用户抵用券", ((DPObject) discounts.getItemAtPosition(1)).getString("Title"));
		discounts.performItemClick(null, 1, 1);
		// The new-user voucher takes 5 off: 183.5 − 5 = 178.5.
		assertEquals("-¥5", text(a, R.id.discount));
		assertEquals("¥ 178.5", text(a, R.id.pay_money));

		tap(a.findViewById(R.id.discount_layout));
		View promo = top(a).getView();
		((EditText) promo.findViewById(R.id.promo_code)).setText("OLD5");
		tap(promo.findViewById(R.id.check_code_btn));
		assertEquals("提示:优惠代码无效或已使用", toast());
		((EditText) promo.findViewById(R.id.promo_code)).setText("tuan10");
		tap(promo.findViewById(R.id.check_code_btn));
		// The valid code replaces the voucher: 183.5 − 10 = 173.5.
		assertEquals("¥ 173.5", text(a, R.id.pay_money));

		// A balance of 186 exactly covers 196 − 10, so the order is paid and nothing is left.
		UserRoutes.user(server, "token-1001").put("Balance", "186.00");
		choose(a, "alipay_client");
		tap(a.findViewById(R.id.confirm));
		assertEquals(2, lastOrder().getInt("Status"));
		assertEquals("0.00", UserRoutes.user(server, "token-1001").getString("Balance"));
		// A used discount is recorded as the user ID and the discount ID joined by a colon.
		assertTrue(BuyRoutes.usedDiscounts(server).contains("1001:501"));
	}

	@Test
	public void aMissingPhoneAndTheLimitPerUserStopTheOrder() throws Exception {
		CreateOrderActivity c = createOrder("token-1002", 101);
		count(c, 1);
		tap(c.findViewById(R.id.submit));
		// User 1002 has no bound phone, so submitting stops with a toast.
		assertEquals("您还未绑定手机号,请先绑定.", toast());

		DealRoutes.deal(server, 101).put("IsLimitPerUser", true);
		c = createOrder("token-1001", 101);
		// With the per-user limit on, user 1001, who already bought 3, is refused 8 and allowed 7
		// (3 + 7 = 10).
		assertEquals("最多买10份", text(c, R.id.deal_buy_tip));
		count(c, 8);
		tap(c.findViewById(R.id.submit));
		assertEquals("每人限购10份，您已购买3份", toast());
		count(c, 7);
		tap(c.findViewById(R.id.submit));
		assertEquals("dptuan://confirmorder", started().getDataString());
	}

	@Test
	public void aLotteryDealIsEnteredOnce() throws Exception {
		CreateOrderActivity c = createOrder("token-1001", 107);
		tap(c.findViewById(R.id.submit));
		// A lottery deal shows its result fragment on the order screen itself; entering a second
		// time is refused with a toast naming the earlier number.
		assertEquals("SubmitLotterySuccessfulWithRecommandFragment", top(c).getClass().getSimpleName());
		c = createOrder("token-1001", 107);
		tap(c.findViewById(R.id.submit));
		assertEquals("您已参加过本次抽奖，抽奖号100001", toast());
	}
}
