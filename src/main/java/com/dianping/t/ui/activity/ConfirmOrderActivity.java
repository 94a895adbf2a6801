/*
 * Runs the order confirmation screen: it reads the deal, payment info, count and amount from the
 * launching intent, shows them, works out what is left to pay after balance and discount, and
 * lists the server's payment options as radio rows. Confirming posts the order with the chosen
 * payment type, and the response Flag picks a channel: direct success, Alipay client or web page,
 * UnionPay, one-key bank pay, dallanex or WeChat Pay. One-key pay first fetches the bind status
 * and then re-enters confirmOrder. The channels report back through a Handler, onActivityResult,
 * onResume or a broadcast receiver, and success on each of these paths opens
 * DealBuyResultWithRecommendFragment.
 */
package com.dianping.t.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.appDemo4.BaseHelper;
import com.alipay.android.appDemo4.MobileSecurePayer;
import com.alipay.android.appDemo4.ResultChecker;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.ui.business.AliWallet;
import com.dianping.t.ui.fragment.DealBuyResultWithRecommendFragment;
import com.dianping.t.ui.fragment.DiscountListFragment;
import com.dianping.t.widget.TwoLineRadio;
import com.dianping.t.wxapi.WXHelper;
import com.dianping.util.Log;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;
import com.unionpay.upomp.bypay.UnionPayXmlResultPaser;
import com.unionpay.upomp.bypay.util.UPOMP;
import com.unionpay.upomp.bypay.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class ConfirmOrderActivity extends BaseActivity implements
		RequestHandler<MApiRequest, MApiResponse>, View.OnClickListener, DiscountListFragment.OnDiscountSelectedListener {

	private static final String TAG = ConfirmOrderActivity.class.getSimpleName();
	/**
	 * Drops trailing zeros and keeps at most three decimals, so 10.0 prints as "10", 12.5 as
	 * "12.5" and 3.14159 as "3.142".
	 */
	private static final DecimalFormat PRICE_DF = new DecimalFormat("#.###");
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int ALIPAYWAP = 101;
	private static final int ALIPAYCLIENT = 102;
	private static final int DALLANEX = 103;

	private DPObject dpPaymentInfo;
	private DPObject dpDeal;
	private DPObject dpDealSelect;
	private int buyCount;
	/**
	 * Order total before balance and discount, as passed in the intent; it is sent unchanged to
	 * the server as paymentamount.
	 */
	private double paymentamount;
	private DPObject dpSelectedPayOptionPair;
	private String paymenttype;
	private String discountId = "";
	/**
	 * Amount of the selected discount, taken from its Price string; 0 when no discount is chosen.
	 */
	private double discount;
	/**
	 * Bind status returned by loadBindInfo with Status "1". It is cleared on every payment radio
	 * tap, so the next one-key confirm queries the status again.
	 */
	private DPObject dpBindInfo;

	/**
	 * Non-null only while a request is in flight; confirmOrder uses it to refuse a second submit.
	 */
	private MApiRequest confirmOrderRequest;
	private MApiRequest bindInfoRequest;

	private View discountLayout;
	private TextView discountTextView;
	private LinearLayout payRadiosView;
	/**
	 * Recomputed by updateView; a value of zero or less means the balance and discount cover the
	 * whole order.
	 */
	private double needPay;
	private boolean payByBalance;
	private TwoLineRadio lastPayRadioButton;
	private TextView dealTitleView;

	private boolean hasPayed;//是否已显示上次使用的支付方式

	/**
	 * Every payment radio, including the last-used one, so onClick can keep exactly one of them
	 * checked.
	 */
	private ArrayList<TwoLineRadio> twoLineRadios = new ArrayList<TwoLineRadio>();

	private TextView payOptionTitleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without both payment_info and deal the screen never sets its layout and finishes at
		// once.
		super.onCreate(savedInstanceState);

		dpPaymentInfo = (DPObject) getIntent().getParcelableExtra(
				"payment_info");
		dpDeal = (DPObject) getIntent().getParcelableExtra("deal");
		dpDealSelect = (DPObject) getIntent().getParcelableExtra("dealSelect");
		buyCount = getIntent().getIntExtra("buy_count", 0);
		paymentamount = getIntent().getDoubleExtra("paymentamount", 0);
		if(dpPaymentInfo != null && dpDeal != null){
			setContentView(R.layout.confirm_order_layout);
		payOptionTitleView = (TextView)findViewById(R.id.pay_option_title);

			dealTitleView = (TextView) findViewById(R.id.deal_title);

			String dealShortTitle = dpDeal.getString("ShortTitle");
			// A selected variant's title overrides the short title only when it is non-empty. Its
			// price arrives as a string and is parsed with Double.valueOf, while the deal price is
			// read as a double.
			if (dpDealSelect != null) {
				String dealSelectTitle = dpDealSelect.getString("Title");
				dealTitleView.setText(TextUtils.isEmpty(dealSelectTitle) ? dealShortTitle
						: dealSelectTitle);
				((TextView) findViewById(R.id.price)).setText("¥"
						+ PRICE_DF.format(Double.valueOf(dpDealSelect.getString("Price"))));
			} else {
				dealTitleView.setText(dealShortTitle);
				((TextView) findViewById(R.id.price)).setText("¥"
						+ PRICE_DF.format(dpDeal.getDouble("Price")));
			}
		((TextView) findViewById(R.id.edit_num)).setText("x" + buyCount);
		((TextView) findViewById(R.id.sum)).setText("¥"
				+ PRICE_DF.format(paymentamount));
		// Balance is shown as the raw string from the payment info, without PRICE_DF formatting.
		if (dpDeal.getBoolean("CanUseBalance")) {
			((TextView) findViewById(R.id.balance)).setText("¥"
					+ dpPaymentInfo.getString("Balance"));
		} else {
			((TextView) findViewById(R.id.balance))
					.setText("此单不支持使用余额");
		}

		discountLayout = findViewById(R.id.discount_layout);
		discountTextView = (TextView) findViewById(R.id.discount);
		// Only a deal that allows discounts makes the row clickable; a tap then opens
		// DiscountListFragment through onClick.
		if (dpDeal.getBoolean("CanUseDiscount")) {
			if (dpPaymentInfo.getArray("DiscountList") != null
					&& dpPaymentInfo.getArray("DiscountList").length > 0) {
				discountTextView.setText("有可使用的优惠");
			}
			discountLayout.setOnClickListener(this);
		} else {
			discountTextView.setText("本单不可使用");
			discountLayout.setClickable(false);
			// A null right drawable removes the row's arrow, so the row no longer looks tappable.
			Drawable drawable = null;
			discountTextView.setCompoundDrawablesWithIntrinsicBounds(null, null,
					drawable, null);
		}

		// Both delivery rows start hidden, so any DealType other than 2 leaves them hidden.
		findViewById(R.id.address_layout).setVisibility(View.GONE);
		findViewById(R.id.delivery_layout).setVisibility(View.GONE);
		int dealType = dpDeal.getInt("DealType");

		if (dealType == 1) {
			// 非邮品，无需配送
			findViewById(R.id.address_layout).setVisibility(View.GONE);
			findViewById(R.id.delivery_layout).setVisibility(View.GONE);
		} else if (dealType == 2) {
			findViewById(R.id.address_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.delivery_layout).setVisibility(View.VISIBLE);
			DPObject dpDelivery = (DPObject) getIntent().getParcelableExtra(
					"delivery");
			if (dpDelivery != null) {
				((TextView) findViewById(R.id.receiver)).setText(dpDelivery
						.getString("ShowAddress"));
			}
			DPObject dpDeliveryTypePair = (DPObject) getIntent()
					.getParcelableExtra("delivery_type");
			if (dpDeliveryTypePair != null) {
				((TextView) findViewById(R.id.delivery_type))
						.setText(dpDeliveryTypePair.getString("Name"));
			}
		}

		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				confirmOrder();
			}
		});

		payRadiosView = (LinearLayout) findViewById(R.id.pay_radio_layout);

		updateView();
		// Registered only on this branch; the finish branch registers nothing, which is why
		// onDestroy wraps the unregister in a try.
		registerReceiver(wxpayReceiver, new IntentFilter("com.dianping.t.wxapi.WXPAY"));
		}else{
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		try {
			// Android throws IllegalArgumentException when unregistering a receiver that was never
			// registered, which happens when onCreate finished early.
			unregisterReceiver(wxpayReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only the fields are replaced; the views built in onCreate are not redrawn here.
		dpPaymentInfo = (DPObject) intent.getParcelableExtra("payment_info");
		dpDeal = (DPObject) intent.getParcelableExtra("deal");
		dpDealSelect = (DPObject) intent.getParcelableExtra("dealSelect");
		buyCount = intent.getIntExtra("buy_count", 0);
		paymentamount = intent.getDoubleExtra("paymentamount", 0);
	}

	/**
	 * Example: amount 100, balance 30, discount 10 gives needPay 60, so payment options are shown.
	 * With a balance of 120 needPay is -30, the options are hidden and the order is paid from
	 * balance. A balance string that fails to parse counts as 0.
	 */
	private void updateView() {
		if (dpDeal.getBoolean("CanUseBalance")) {
			double balance = 0;
			try {
				balance = Double.valueOf(dpPaymentInfo.getString("Balance"));
			} catch (Exception e) {
			}
			needPay = paymentamount - balance - discount;
			if (needPay > 0) {
				payByBalance = false;
			} else {
				payByBalance = true;
			}
		} else {
			payByBalance = false;
			needPay = paymentamount - discount;
		}
		if (needPay > 0) {
			((TextView) findViewById(R.id.pay_money)).setText("¥ "
					+ PRICE_DF.format(needPay));
			findViewById(R.id.pay_option_layout).setVisibility(View.VISIBLE);
			if(findViewById(R.id.last_pay_option_layout) != null)
			findViewById(R.id.last_pay_option_layout).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.pay_money)).setText("¥ 0");
			findViewById(R.id.pay_option_layout).setVisibility(View.GONE);
			if(findViewById(R.id.last_pay_option_layout) != null)
				findViewById(R.id.last_pay_option_layout).setVisibility(View.GONE);
		}
		if(needPay > 0){
			// The radios are built only once; later calls from onDiscountSelected just refresh the
			// amount and visibility.
			if(payRadiosView.getChildCount() != 0){
				return;
			}
			for (DPObject payOptionPair : dpPaymentInfo.getArray("PaymentType")) {
				// An Alipay wap fastpay option with Type 1 goes into the separate last-used row
				// inflated from the ViewStub and becomes the preselected choice.
				if(payOptionPair.getInt("Type") == 1 && payOptionPair.getString("ID").toLowerCase().startsWith("alipay_wap:fastpay")){
					//last pay option
					ViewStub vsStub = (ViewStub) findViewById(R.id.stub_last_pay_option);
					// After inflate the stub is replaced in the hierarchy and can no longer be
					// found, so only the first pass takes this branch.
					if(vsStub != null){
						vsStub.inflate();
						View lastPayLayout = findViewById(R.id.last_pay_option_layout);
						if(lastPayLayout == null)continue;
						lastPayRadioButton = (TwoLineRadio)lastPayLayout.findViewById(R.id.last_pay_option);
						if(lastPayRadioButton == null)continue;
						lastPayRadioButton.setMyOnClickListener(this);
						// Names are split on whitespace: "A B" yields two labels, while one word
						// or three words fall back to the full name. The last-used row shows only
						// the first label.
						String[] labels = payOptionPair.getString("Name").split("\\s");
						if(labels != null && labels.length == 2){
							lastPayRadioButton.setText(labels[0]);
						}else{
							lastPayRadioButton.setText(payOptionPair.getString("Name"));
						}
						lastPayRadioButton.setRadioButtonDrawable(R.drawable.btn_radio_holo_light);
						lastPayRadioButton.setTag(payOptionPair);
						lastPayRadioButton.setChecked(true);
						dpSelectedPayOptionPair = payOptionPair;
						paymenttype = payOptionPair.getString("ID");
						payOptionTitleView.setText("选择其他支付方式");
						hasPayed = true;
						twoLineRadios.add(lastPayRadioButton);
						continue;
					}
				}
				TwoLineRadio radioButton = new TwoLineRadio(this);
				radioButton.setBackgroundResource(R.drawable.list_item);
				radioButton.setMyOnClickListener(this);
				String[] labels = payOptionPair.getString("Name").split("\\s");
				if(labels != null && labels.length == 2){
					radioButton.setText(labels[0]);
					radioButton.setDesc(labels[1]);
				}else{
					radioButton.setText(payOptionPair.getString("Name"));
				}
				radioButton.setRadioButtonDrawable(R.drawable.btn_radio_holo_light);
				radioButton.setTag(payOptionPair);
				payRadiosView.addView(radioButton);
				// Each Type 1 option is checked and recorded while no last-used row exists, so the
				// last such option in the array becomes the selection.
				if (payOptionPair.getInt("Type") == 1 && !hasPayed) {
					radioButton.setChecked(true);
					dpSelectedPayOptionPair = payOptionPair;
					paymenttype = payOptionPair.getString("ID");
				}
				twoLineRadios.add(radioButton);
			}
		}
	}

	/**
	 * Selection is mandatory only when something is left to pay; a balance-only order may go
	 * through with paymenttype null, sent as a single space.
	 */
	private void confirmOrder() {
		if (needPay > 0
				&& dpSelectedPayOptionPair == null) {
			showAlertDialog("请选择支付方式");
			return;
		}
		if (confirmOrderRequest != null) {
			Log.i(TAG, "already requesting");
			return;
		}
		if (isOnekeyPay()) {
			// A fresh callid is made on every one-key attempt, including the second call made
			// after the bind status arrives.
			callId = UUID.randomUUID().toString();
		}
		// Without a known bind status the order is not posted yet; onRequestFinish calls back into
		// confirmOrder once Status is "1", or opens the bank list otherwise.
		if (isOnekeyPay() && dpBindInfo == null) {
			loadBindInfo();
			return;
		} else {
			// isalipay is "1" or "0" depending on whether AliWallet reports authorization.
			confirmOrderRequest = BasicMApiRequest.mapiPost(
					"https://app.tuan.example/confirmordergn.bin",
					"paymenttype", paymenttype == null ? " " : paymenttype,
					"paymentamount", "" + paymentamount, "token",
					accountService().token(), "callid", callId, "orderid", ""
							+ dpPaymentInfo.getInt("ID"), "discountid",
					discountId, "isalipay", AliWallet.instance().authorized() ? "1" : "0");
			mapiService().exec(confirmOrderRequest, this);
			if (needPay > 0) {
				statisticsEvent("deal", "deal_pay", dpSelectedPayOptionPair.getString("Name"),
						0);
			} else {
				statisticsEvent("deal", "deal_pay", "余额支付", 0);
			}
			Log.i(TAG, "callid=" + callId);
			recordPageView("dptuan://confirmorder?paymenttype="
					+ (paymenttype == null ? " " : paymenttype));
			showProgressDialog("正在提交...");
		}
	}

	/**
	 * Case-insensitive prefix test on the selected option's ID; always false when nothing remains
	 * to pay.
	 */
	private boolean isOnekeyPay() {
		return dpSelectedPayOptionPair!= null && needPay > 0
				&& dpSelectedPayOptionPair.getString("ID").toLowerCase().startsWith("alipay_onekey:fastpay");
	}

	/**
	 * INVISIBLE hides the text but keeps its space in the layout.
	 */
	public void setDiscountView() {
		if (!dpDeal.getBoolean("CanUseDiscount")) {
			discountLayout.setClickable(false);
			discountTextView.setText("本单不可使用优惠");
		} else {
			if (dpPaymentInfo.getArray("DiscountList") == null
					|| dpPaymentInfo.getArray("DiscountList").length == 0) {
				discountTextView.setVisibility(View.INVISIBLE);
			} else {
				discountTextView.setText("有可使用的优惠");
			}
		}
	}

	public void onRequestStart(MApiRequest req) {

	}

	public void onRequestProgress(MApiRequest req, int count, int total) {

	}

	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// Every finished request dismisses the dialog, including the notify requests from onResume
		// and onActivityResult, which match neither field and are otherwise ignored.
		dismissProgressDialog();
		if (resp.result() instanceof DPObject) {
			if (req == confirmOrderRequest) {
				// Cleared before handling the result so a later confirm is allowed again.
				confirmOrderRequest = null;
				DPObject dpObject = (DPObject) resp.result();
				try {
					// Flag chooses the payment channel and Content carries its order data. An
					// unlisted Flag such as 6 does nothing beyond closing the progress dialog.
					int flag = dpObject.getInt("Flag");
					if (flag == 0) {
						DealBuyResultWithRecommendFragment.newInstance(this,
								dpDeal, dpPaymentInfo.getInt("ID"));
					} else if (flag == 1) {
						aliClientPay(dpObject.getString("Content"));
					} else if(flag == 2){// aliwappay
						String url = dpObject.getString("Content");
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://payweb"));
						i.putExtra("url", url);
						startActivityForResult(i, ALIPAYWAP);
					} else if(flag == 3){
						unionPay(dpObject.getString("Content"));
					} else if(flag == 4){
						bindOrPayByOnekey(dpObject.getString("Content"));
					} else if(flag == 5){
						dallanex(dpObject.getString("Content"));
					} else if(flag == 7){
						weixinpay(dpObject.getString("Content"));
					}
				} catch (Exception e) {
					Log.i(TAG, e.getLocalizedMessage());
				}
			} else if (req == bindInfoRequest) {
				bindInfoRequest = null;
				try {
					DPObject bindInfo = (DPObject) resp.result();
					// Status "1" stores the bind info and retries the order. Any other status
					// opens the bank list through bindOrPayByOnekey with a null payment id.
					if ("1".equals(bindInfo.getString("Status"))) {//已绑定
						dpBindInfo = bindInfo;
						confirmOrder();
					} else {
						bindOrPayByOnekey(null);
					}
				} catch (Exception e) {
					Log.e(TAG, e.getLocalizedMessage());
				}
			}
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		dismissProgressDialog();
		SimpleMsg message = resp.message();
		if (req == confirmOrderRequest) {
			confirmOrderRequest = null;
			// For one-key pay, content "a|b" is shown as "b"; any other number of parts shows the
			// whole text. For other payment types the dialog cannot be cancelled and its button
			// returns to the home screen with CLEAR_TOP.
			if (message.flag() == 1) {
				if(isOnekeyPay()){
					String errormessage = message.content();
					String[] msgs = errormessage.split("\\|");
					if (msgs != null && msgs.length == 2) {
						errormessage = msgs[1];
					}
					showAlertDialog(errormessage);
				}else {
					new AlertDialog.Builder(this)
							.setTitle(message.title())
							.setMessage(message.content())
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent i = new Intent(
													Intent.ACTION_VIEW,
													Uri.parse("dptuan://home"));
											i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(i);
										}
									}).setCancelable(false).show();
				}
			} else {
				Toast.makeText(getApplicationContext(),
						message.title() + ":" + message.content(),
						Toast.LENGTH_SHORT).show();
			}
		}else if(req == bindInfoRequest){
			bindInfoRequest = null;
			showAlertDialog(message.content());
		}
	}

	private BroadcastReceiver wxpayReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			dismissProgressDialog();
			// The PayResp is rebuilt from the broadcast extras; errCode 0 counts as paid, and any
			// other code shows errStr or a fallback text when errStr is empty.
			PayResp resp = new PayResp(intent.getExtras());
			Log.i("weixinpay", resp.errStr + ">>" + resp.errCode);
			if(resp.errCode == 0){
				DealBuyResultWithRecommendFragment.newInstance(ConfirmOrderActivity.this,
						dpDeal, dpPaymentInfo.getInt("ID"));
			} else{
				if(TextUtils.isEmpty(resp.errStr)){
					showAlertDialog("支付取消");
				} else {
					showAlertDialog(resp.errStr);
				}
			}
		}
		
	};
	
	private void weixinpay(String orderInfo) {
		try{
		// When the content is empty or the installed app cannot pay, nothing happens and no
		// message is shown.
		if(!TextUtils.isEmpty(orderInfo) && WXHelper.isSupportPay(this)){
			Log.i("weixinpay", orderInfo);
			HashMap<String, String> map = new HashMap<String, String>();
			// Parses "k=v&k=v" pairs without URL decoding: "prepayid=abc&sign=xy=z" maps prepayid
			// to "abc" and sign to "xy=z". Pairs without "=", or starting with it, are skipped.
			String[] params = orderInfo.split("&");
			int delimiterIndex;
			for(int i = 0; i < params.length; i++){
				delimiterIndex = params[i].indexOf("=");
				if(delimiterIndex > 0){
					map.put(params[i].substring(0, delimiterIndex), params[i].substring(delimiterIndex + 1));
				}
			}
			PayReq req = new PayReq();
			req.appId = "YOUR_WX_APP_ID";
			req.partnerId = map.get("partnerid");
			req.prepayId = map.get("prepayid");
			req.nonceStr  = map.get("noncestr");
			req.timeStamp = map.get("timestamp");
			req.packageValue = map.get("package");
			req.sign = map.get("sign");
			// The payment result does not come back here; it arrives in wxpayReceiver through the
			// WXPAY broadcast action.
			WXHelper.getWXAPI(this).sendReq(req);
		}
		}catch(Exception e){
			Toast.makeText(this, "支付失败，请选择其他支付方式", Toast.LENGTH_SHORT).show();
		}
	}

	private void aliClientPay(String orderInfo) {
		MobileSecurePayer msp = new MobileSecurePayer();
		// The result is posted to mHandler with what 1; the progress dialog is shown only if the
		// payer accepted the request.
		boolean bRet = msp.pay(orderInfo, mHandler, 1, this);
		if (bRet) {
			showProgressDialog("正在支付");
		}
	}
	private void dallanex(String orderInfo){
		try{
		if(!TextUtils.isEmpty(orderInfo)){
			// Content is "tradeNo||payType", for example "T1||2" gives trade number "T1" and pay
			// type 2. Fewer than two parts does nothing, and a non-numeric type throws and shows
			// the toast.
			String[] infos = orderInfo.split("\\|\\|");
			if(infos.length >= 2){
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("dptuan://dallanex"));
				intent.putExtra("tradeNo", infos[0]);
				intent.putExtra("payType", Integer.parseInt(infos[1]));
				this.startActivityForResult(intent, DALLANEX);
			}
		}
		}catch(Exception e){
			Toast.makeText(this, "支付失败，请选择其他支付方式", Toast.LENGTH_SHORT).show();
		}
	}

	private void unionPay(String orderInfo) {
		Utils.setPackageName(getPackageName());
		// Clears any stored result before launching, so onResume reads only this payment's
		// outcome.
		UPOMP.init();
		Intent callbackIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("dptuan://unionpay"));
		Bundle mBundle = new Bundle();
		mBundle.putString("xml", orderInfo);
		callbackIntent.putExtras(mBundle);
		this.startActivity(callbackIntent);
		// The payment screen is started without a result code, so onResume is the hook that checks
		// the outcome once the user comes back.
		unionPayCompleted = true;
	}
	
	private boolean unionPayCompleted;
	@Override
	protected void onResume() {
		super.onResume();
		if(unionPayCompleted){
			unionPayCompleted = false;
			String resultMsg = UPOMP.getPayResult();
			// 重置保存的返回结果
			UPOMP.init();

            if (resultMsg != null) {
                // 解析返回结果
                UnionPayXmlResultPaser.UnionPayResult result = UnionPayXmlResultPaser
                        .parse(resultMsg);
                if (result != null){
                	// Code "0000" notifies the server with the merchant order id and shows the
                	// result page. "9001" shows nothing, and any other code shows respDesc.
                	if("0000".equals(result.respCode)){
                		MApiRequest notifyUpompReq = BasicMApiRequest.mapiGet("https://app.tuan.example/notifyupompgn.bin?token="+accountService().token()+"&orderid="+dpPaymentInfo.getInt("ID")+"&merchantorderid="+result.merchantOrderId, CacheType.DISABLED);
                		mapiService().exec(notifyUpompReq, this);
                		DealBuyResultWithRecommendFragment.newInstance(this,
                						dpDeal, dpPaymentInfo.getInt("ID"));
            		} else if(!"9001".equals(result.respCode)){
            			showAlertDialog(result.respDesc);
            		}
                }
            }
		}
	}

    /**
     * Called with the server Content for Flag 4, or with null from the bind-status branch. The
     * bundle carries the order state so the next screen can repeat the order; paymentamount is put
     * twice with the same value.
     */
    private void bindOrPayByOnekey(String paymentid){
		Bundle extraBundle = new Bundle();
		extraBundle.putString("from", "pay");
		extraBundle.putString("paymentid", paymentid);
		extraBundle.putString("orderid", "" + dpPaymentInfo.getInt("ID"));
		extraBundle.putParcelable("paymentinfo", dpPaymentInfo);
		extraBundle.putString("paymenttype", paymenttype == null ? " " : paymenttype);
		extraBundle.putDouble("needpay", needPay);
		extraBundle.putString("ordercallid", callId);
    	extraBundle.putDouble("paymentamount", paymentamount);
		extraBundle.putString("discountid", discountId);
		extraBundle.putString("dealtitle", TextUtils.isEmpty(dealTitleView.getText())?"":dealTitleView.getText().toString());
		extraBundle.putParcelable("payment_info", dpPaymentInfo);
		extraBundle.putParcelable("deal", dpDeal);
		extraBundle.putParcelable("dealSelect", dpDealSelect);
		extraBundle.putInt("buy_count", buyCount);
		extraBundle.putDouble("paymentamount", paymentamount);
		extraBundle.putParcelable("delivery",
				getIntent().getParcelableExtra("delivery"));
		extraBundle.putParcelable("delivery_type",
				getIntent().getParcelableExtra("delivery_type"));

		Intent intent;
		// No bind info opens the bank list screen; with bind info the one-key confirm screen is
		// opened and the bind info is added to the bundle.
		if(dpBindInfo == null){
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("dptuan://banklist"));
			statisticsEvent("oneclick", "oneclick_bank_order", "", 0);
		}else{
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("dptuan://onekeypayconfirmorder"));
			extraBundle.putParcelable("bindinfo", dpBindInfo);
		}
		intent.putExtra("com.dianping.t.ExtraBundle", extraBundle);
		startActivity(intent);
	}
    
    private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				Log.d(TAG, strRet);
				switch (msg.what) {
				case 1: {
					dismissProgressDialog();
					BaseHelper.log(TAG, strRet);
					try {
						String tradeStatus = "resultStatus=";
						// Takes the text between "resultStatus=" and ";memo=", so
						// "resultStatus=X;memo=..." gives "X". If either marker is missing,
						// substring throws and the inner catch only prints the trace.
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf(";memo=");
						tradeStatus = strRet.substring(imemoStart, imemoEnd);
						// 获取交易状态码
						ResultChecker resultChecker = new ResultChecker(strRet);
						// ResultChecker decides success from the whole result string; the
						// extracted status is used only in the failure dialog.
						boolean retVal = resultChecker.isPayOk();
						if (retVal) {
							DealBuyResultWithRecommendFragment.newInstance(ConfirmOrderActivity.this,
											dpDeal, dpPaymentInfo.getInt("ID"));
						} else {
							BaseHelper.showDialog(
									ConfirmOrderActivity.this,
									"提示",
									"状态码:" + tradeStatus,
									android.R.drawable.ic_dialog_info);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
					break;
				}

				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	public void onClick(View v) {
		if(v instanceof TwoLineRadio){
			TwoLineRadio tlr = (TwoLineRadio)v;
			// Only the tapped radio stays checked and sets the selection. Clearing dpBindInfo on
			// every tap forces a fresh bind-status query before the next one-key order.
			for(TwoLineRadio radio:twoLineRadios){
				if(radio == tlr){
					radio.setChecked(true);
					DPObject pair = (DPObject) radio.getTag();
					dpSelectedPayOptionPair = pair;
					paymenttype = pair.getString("ID");
				}else{
					radio.setChecked(false);
				}
				dpBindInfo = null;
			}
			return;
		}
		switch (v.getId()) {
		case R.id.discount_layout:
			DiscountListFragment.newInstance(this, dpPaymentInfo, dpDeal,
					dpDealSelect, buyCount, discountId);
			break;
		}
	}

	public void onDiscountSelected(DPObject discount) {
		if (discount != null) {
			discountId = "" + discount.getInt("ID");
			// Price is parsed from a string; a chosen discount id is stored as text, while "no
			// discount" sets it to null instead of the initial empty string.
			this.discount = Double.valueOf(discount.getString("Price"));
			discountTextView.setText("-¥" + discount.getString("Price"));
		} else {
			this.discount = 0;
			discountId = null;
			discountTextView.setText("不使用优惠");
		}
		updateView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// ALIPAYWAP needs RESULT_OK from the web page; any other result code leaves the screen as
		// it is.
		if(requestCode == ALIPAYCLIENT || requestCode == ALIPAYWAP){
			if(resultCode == RESULT_OK){
				DealBuyResultWithRecommendFragment.newInstance(this, dpDeal, dpPaymentInfo.getInt("ID"));
			}
		}else if(requestCode == DALLANEX){
			if(data == null){
				Toast.makeText(this, "支付失败，请选择其他支付方式", Toast.LENGTH_SHORT).show();
			}else{
				String umpRetCode = data.getStringExtra("umpResultCode");
				String umpRetMsg = data.getStringExtra("umpResultMessage");
				String merchantOrderId = data.getStringExtra("orderId");
				// Case-insensitive "0000" notifies the server with channel dallanex and shows the
				// result page. "1001" shows nothing, and any other code shows the returned
				// message.
				if("0000".equalsIgnoreCase(umpRetCode)){
					MApiRequest notifyUpompReq = BasicMApiRequest.mapiGet("https://app.tuan.example/notifyupompgn.bin?token="+accountService().token()+"&orderid="+dpPaymentInfo.getInt("ID")+"&merchantorderid="+merchantOrderId + "&channel=dallanex", CacheType.DISABLED);
            		mapiService().exec(notifyUpompReq, this);
					DealBuyResultWithRecommendFragment.newInstance(this,
							dpDeal, dpPaymentInfo.getInt("ID"));
				} else if(!"1001".equalsIgnoreCase(umpRetCode)){
					showAlertDialog(umpRetMsg);
				}
			}
		}
	}

    private void loadBindInfo() {
		// A second call while the request is running only logs; no new request is queued.
		if (bindInfoRequest != null) {
			Log.i(TAG, "bindInfoRequest is running");
		} else {
			StringBuffer bf = new StringBuffer("https://app.tuan.example/");
			bf.append("bindstatusgn.bin?");
			bf.append("token=").append(accountService().token());
			bindInfoRequest = BasicMApiRequest.mapiGet(bf.toString(), CacheType.DISABLED);
			mapiService().exec(bindInfoRequest, this);
			showProgressDialog("正在提交...");
		}
	}
    
    
	@Override
	protected void onProgressDialogCancel() {
		super.onProgressDialogCancel();
		// Aborting and clearing both fields lets the user confirm again, since confirmOrder
		// refuses to post while confirmOrderRequest is non-null.
		if (bindInfoRequest != null) {
			mapiService().abort(bindInfoRequest, this, true);
			bindInfoRequest = null;
		}
		if (confirmOrderRequest != null) {
			mapiService().abort(confirmOrderRequest, this, true);
			confirmOrderRequest = null;
		}
	}
}
