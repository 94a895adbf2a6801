/*
 * Shows the failure screen for a one-click bank payment or card binding that started from a
 * payment, and lets the user retry with another payment method or rebind a card. onCreate splits
 * the "errorMessage" argument into a message and a tip and unpacks the order fields from the extra
 * bundle. updateView then fills the texts, shows the rebind or order-list action chosen by the
 * error code, and adds one radio per payment type. Tapping a radio posts a confirm-order request,
 * whose response Flag picks direct success, the Alipay client, a web payment page, UnionPay or the
 * dallanex activity. Those channels report back through mHandler, onActivityResult or onResume,
 * and the two request fields act as in-flight guards that are reset in the callbacks and on
 * progress cancel.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.widget.TwoLineRadio;
import com.dianping.util.Log;
import com.dianping.util.actionbarcompat.ActionBarActivity;
import com.unionpay.upomp.bypay.UnionPayXmlResultPaser;
import com.unionpay.upomp.bypay.util.UPOMP;
import com.unionpay.upomp.bypay.util.Utils;

import java.util.ArrayList;

public class BankBindFailureFromPay extends BankBindResultFragment implements View.OnClickListener, RequestHandler<MApiRequest, MApiResponse> {
	
	private static final String TAG = BankBindFailureFromPay.class.getSimpleName();

	/**
	 * Request codes checked in onActivityResult; ALIPAYWAP and DALLANEX are the codes passed to
	 * startActivityForResult for the web payment page and the dallanex activity.
	 */
	private static final int ALIPAYWAP = 101;
	private static final int ALIPAYCLIENT = 102;
	private static final int DALLANEX = 103;

	private MApiDebugAgent mApiDebugAgent;
	
	private MApiRequest confirmOrderRequest;
	
	private MApiRequest unbindRequest;
	
	private String errorMessage;
	
	/**
	 * First part of errorMessage when it splits on "|" into exactly two parts, otherwise the whole
	 * errorMessage.
	 */
	private String errorMsg;
	
	/**
	 * Second part of that split; it stays null when errorMessage does not split into two, until
	 * updateView may fill in a default.
	 */
	private String errorTip;
	
	private TextView errorMessagTextView;
	
	private TextView errorTipTextView;
	
	/**
	 * Set by unionPay after launching the UnionPay screen and consumed once in onResume, so the
	 * UPOMP result is read only after a UnionPay attempt.
	 */
	private boolean unionPayCompleted;

	private String from;
	
	private String payErrorCode;
	
	private Drawable tipdrDrawable;
	
	/**
	 * Payment option taken from the tag of the checked radio; confirmOrder requires it when
	 * needPay is above zero.
	 */
	private DPObject dpSelectedPayOptionPair;
	
	/**
	 * Non-null means a card is bound, so changing cards unbinds first; it is cleared after a
	 * successful unbind.
	 */
	private DPObject dpBindInfo;
	
	private LinearLayout payLayout;
	
	/**
	 * Radios built in updateView; onClick walks this list to keep exactly one checked.
	 */
	private ArrayList<TwoLineRadio> twoLineRadios;

	// values passed in the extra bundle
	private DPObject dpDeal;
	private DPObject dpPaymentInfo;
	private String orderId;
	private double needPay;
	private double paymentamount;
	private String discountId;
	private String orderCallId;
	private Bundle extraBundle;
	
	/**
	 * Adds the fragment over android.R.id.content and onto the back stack, so popping the back
	 * stack removes it again.
	 */
	public static BankBindFailureFromPay newInstance(ActionBarActivity activity, String errorMessage, Bundle extraBundle){
		BankBindFailureFromPay fragment = new BankBindFailureFromPay();
		Bundle bundle = new Bundle();
		bundle.putString("errorMessage", errorMessage);
		bundle.putBundle("com.dianping.t.ExtraBundel", extraBundle);
		fragment.setArguments(bundle);
		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(android.R.id.content, fragment);
		transaction.addToBackStack(null);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
		return fragment;
	}
	
	public BankBindFailureFromPay() {
		twoLineRadios = new ArrayList<TwoLineRadio>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApiDebugAgent = (MApiDebugAgent) this.getService("mapi_debug");
		errorMessage = this.getArguments().getString("errorMessage");
		extraBundle = this.getArguments().getBundle("com.dianping.t.ExtraBundel");
		// Without a message or extra bundle the fragment pops itself, and the early return leaves
		// every field below unset.
		if(TextUtils.isEmpty(errorMessage) 
				|| extraBundle == null) {
			getActivity().getSupportFragmentManager().popBackStack();
			return;
		}
		
		// Example: "Declined|Try later" gives errorMsg "Declined" and errorTip "Try later";
		// "a|b|c" gives three parts, and "a|" gives one because trailing empty strings are
		// dropped, so in both cases errorMsg keeps the whole text.
		String[] msgs = errorMessage.split("\\|");
		if(msgs != null  && msgs.length == 2) {
			errorMsg = msgs[0];
			errorTip = msgs[1];
		} else {
			errorMsg = errorMessage;
		}
		
		dpPaymentInfo = this.extraBundle.getParcelable("paymentinfo");
		orderId = this.extraBundle.getString("orderid");
		needPay = this.extraBundle.getDouble("needpay");
		paymentamount = this.extraBundle.getDouble("paymentamount");
		orderCallId = this.extraBundle.getString("ordercallid");
		discountId = this.extraBundle.getString("discountid");
		dpDeal = (DPObject) extraBundle.getParcelable("deal");
		dpBindInfo = this.extraBundle.getParcelable("bindinfo");
		payErrorCode = this.extraBundle.getString("errorcode");
		from = this.extraBundle.getString("from");
		// setCompoundDrawables draws with the drawable's own bounds, so they are set here to its
		// intrinsic size.
		tipdrDrawable = getResources().getDrawable(R.drawable.tip_alert);
		tipdrDrawable.setBounds(0, 0, tipdrDrawable.getIntrinsicWidth(), tipdrDrawable.getIntrinsicHeight());
		
		// The page view is recorded only on first creation, not when the fragment is restored from
		// saved state.
		if(savedInstanceState==null){
			if("casher".equalsIgnoreCase(from)){
				recordPageView("dptuan://onekeypayfailure");
			} else {
				recordPageView("dptuan://bankbindfailure?from=pay");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bank_bind_result_pay, container, false);
		errorMessagTextView = (TextView) view.findViewById(R.id.error_info);
		errorTipTextView = (TextView)view.findViewById(R.id.error_tip);
		payLayout = (LinearLayout) view.findViewById(R.id.pay_radio_layout);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if("casher".equalsIgnoreCase(from)){
			getActivity().setTitle("收银台");
		} else {
			getActivity().setTitle("开通一键支付");
		}
		updateView();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A web-page or Alipay-client code shows the purchase result only on RESULT_OK; other
		// result codes do nothing.
		if(requestCode == ALIPAYWAP || requestCode == ALIPAYCLIENT) {
			if(resultCode == Activity.RESULT_OK) {
				DealBuyResultWithRecommendFragment.newInstance((ActionBarActivity) getActivity(),  dpDeal, dpPaymentInfo.getInt("ID"));
			}
		} else if (requestCode == DALLANEX){
			// The dallanex activity returned no data, so the user is asked to pick another method.
			if(data == null){
				Toast.makeText(TuanApplication.instance(),"支付失败，请选择其他支付方式", Toast.LENGTH_SHORT).show();
				return;
			}
			String umpRetCode = data.getStringExtra("umpResultCode");
			String umpRetMsg = data.getStringExtra("umpResultMessage");	
			String merchantOrderId = data.getStringExtra("orderId");
			// On code 0000 the server is notified with channel=dallanex before the result page
			// opens; codes other than 0000 and 1001 show the returned message.
			if("0000".equalsIgnoreCase(umpRetCode)){
				MApiRequest notifyUpompReq = BasicMApiRequest.mapiGet("https://app.example/notifyupompgn.bin?token="+accountService().token()+"&orderid="+dpPaymentInfo.getInt("ID")+"&merchantorderid="+merchantOrderId+"&channel=dallanex", CacheType.DISABLED);
					mapiService().exec(notifyUpompReq, this);
				DealBuyResultWithRecommendFragment.newInstance((ActionBarActivity) getActivity(),  dpDeal, dpPaymentInfo.getInt("ID"));
			} else if ("1001".equalsIgnoreCase(umpRetCode)){
			} else{
				showAlertDialog(umpRetMsg);
			}
		}
	}

	@Override
	public boolean onGoBack() {
		boolean handled = false;
		//从收银台进入
		if("casher".equalsIgnoreCase(from) && payLayout.getVisibility()==View.VISIBLE){
			statisticsEvent("oneclick", "oneclick_pay_deal", "", 0);
			new AlertDialog.Builder(getActivity())
			.setMessage("交易尚未完成，确定要取消付款？")
			.setPositiveButton("取消付款", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					forward("dptuan://orderlist?subTab=unpay");
					getFragmentManager().popBackStackImmediate();
				}
			}).setNegativeButton("继续付款", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}			
			}).show();
			return handled;
		} else {
			// Any other case goes back to order confirmation, carrying the extra bundle.
			forward("dptuan://confirmorder");
		}
		handled = true;
		return handled;
	}
	
	/**
	 * Copies the extra bundle into the intent and clears activities above the target; a null url
	 * does nothing.
	 */
	private void forward(String url) {
		if (url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.putExtras(extraBundle); 
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	private void confirmOrder() {
		// A payment option is required only when money is still owed; when needPay is zero or
		// below this check is skipped.
		if (needPay > 0 && dpSelectedPayOptionPair == null) {
			showAlertDialog("请选择支付方式");
			return;
		}
		// A non-null request means one is already in flight, so a second tap does not submit
		// twice.
		if (confirmOrderRequest != null) {
			Log.i(TAG, "confirmOrderRequest is running");
		} else {
			// paymentamount is sent as the string form of the double, e.g. 25.5 becomes "25.5".
			confirmOrderRequest = BasicMApiRequest.mapiPost("https://app.example/confirmordergn.bin", 
					"paymenttype", dpSelectedPayOptionPair.getString("ID"), 
					"paymentamount", ""+paymentamount,
					"token", accountService().token(),
					"callid", orderCallId,
					"orderid", orderId,
					"discountid", discountId);
			mapiService().exec(confirmOrderRequest, this);
			showProgressDialog("正在提交...");
			statisticsEvent("oneclick", "oneclick_pay_fail", dpSelectedPayOptionPair.getString("Name"), 0);
		}
	}
	
	private void unbind() {
		if (unbindRequest != null) {
			Log.i(TAG, "unbindRequest is running");
		} else {
			// The unbind is keyed by the bound card's SignNo, so dpBindInfo must be non-null here;
			// only the change-card dialog calls this.
			unbindRequest = BasicMApiRequest.mapiPost("https://app.example/unbindbankgn.bin", 
					"token", accountService().token(),
					"externalsignno", dpBindInfo.getString("SignNo"));
			mapiService().exec(unbindRequest, this);
			showProgressDialog("正在解绑一键支付...");
		}
	}
	
	private void updateView() {
		if(!TextUtils.isEmpty(payErrorCode)){
			// Insufficient balance shows a change-card item, which unbinds first when a card is
			// bound and otherwise opens the bank list directly.
			if(payErrorCode.equalsIgnoreCase("not_have_enough_balance")){
				getView().findViewById(R.id.change_bind_layout).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.change_bind_item).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dpBindInfo != null) {
							// unbind first
							statisticsEvent("oneclick", "oneclick_change_fail", "", 0);
							showAlertDialog("确定要换绑其他银行卡?(一旦确定,您当前的银行卡将解除绑定)", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									unbind();
								}
							});
						} else { // fire rebind
							Intent bankIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://banklist"));
							bankIntent.putExtra("com.dianping.t.ExtraBundle", extraBundle);
							startActivity(bankIntent);
						}
					}
				});					
			} else 	if(payErrorCode.equalsIgnoreCase("trade_have_risk") || payErrorCode.equalsIgnoreCase("order_already_paid")){
				payLayout.setVisibility(View.GONE);
				getView().findViewById(R.id.layer1).setVisibility(View.VISIBLE);
				getView().findViewById(R.id.may_go_to).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						forward("dptuan://orderlist?subTab=unpay");
						getFragmentManager().popBackStackImmediate();
					}
				});
				// Setting needPay to -1 stops the default tip and the payment radios below from
				// being added.
				needPay = -1d;					
			}
		}
		// The sentence about other payment methods is added only outside the cashier and only when
		// the tip does not already mention them; a null tip becomes just that sentence.
		if (needPay > 0 && !"casher".equalsIgnoreCase(from)) {
			if(TextUtils.isEmpty(errorTip)){
				errorTip = "您可以选择其他支付方式继续完成付款。";
			} else if(!errorTip.contains("其他支付方式")){
				errorTip += "您可以选择其他支付方式继续完成付款。";
			}			
		}
		
		errorMessagTextView.setCompoundDrawables(tipdrDrawable, null, null, null);
		errorMessagTextView.setText(getStringMaskTelephone(errorMsg));
		errorMessagTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		errorTipTextView.setText(getStringMaskTelephone(errorTip));
		errorTipTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		//初始化支付方式
		if(needPay > 0 && payLayout.getChildCount() < 3){
			for (DPObject payOptionPair: dpPaymentInfo.getArray("PaymentType")) {
				//去除支付宝快捷支付方式
				if((payOptionPair.getInt("Type") == 1 && payOptionPair.getString("ID").toLowerCase().startsWith("alipay_wap:fastpay"))
						|| payOptionPair.getString("ID").toLowerCase().startsWith("alipay_onekey:fastpay")){
					continue;
				}						
				TwoLineRadio radioButton = new TwoLineRadio(getActivity());
				radioButton.setBackgroundResource(R.drawable.list_item);
				radioButton.setMyOnClickListener(this);
				// The name is split on single whitespace characters: "Alipay Balance" gives text
				// "Alipay" and description "Balance", while "A B C" or a double space keeps the
				// whole name as the text.
				String[] labels = payOptionPair.getString("Name").split("\\s");
				if(labels != null && labels.length == 2){
					radioButton.setText(labels[0]);
					radioButton.setDesc(labels[1]);
					
				} else {
					radioButton.setText(payOptionPair.getString("Name"));
				}
				radioButton.setRadioButtonDrawable(R.drawable.arrow_normal);
				// The tag carries the option object, and onClick reads it back as the selection.
				radioButton.setTag(payOptionPair);
				payLayout.addView(radioButton);
				payLayout.addView(LayoutInflater.from(getActivity()).inflate(R.layout.setting_item_divider_2, payLayout, false));
				twoLineRadios.add(radioButton);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Checking a radio unchecks all others and submits the order right away, so one tap both
		// selects and pays.
		if(v instanceof TwoLineRadio) {
			TwoLineRadio tlr = (TwoLineRadio) v;
			for(TwoLineRadio radio : twoLineRadios) {
				if(radio == tlr) {
					radio.setChecked(true);
					dpSelectedPayOptionPair =(DPObject) radio.getTag();
				}else{
					radio.setChecked(false);
				}
			}
			confirmOrder();
		}		
	}
		

	/**
	 * Receives the Alipay client's result under what 1, the code passed to msp.pay. The status is
	 * the text between "resultStatus=" and ";memo=", e.g. "resultStatus=A;memo=B" gives "A". If
	 * either marker is missing, substring throws and the inner catch swallows it, so no dialog is
	 * shown.
	 */
	private Handler mHandler = new Handler(){
		
		public void handleMessage(Message msg) {
			try {
				String strRet = (String) msg.obj;
				Log.d(TAG, strRet);
				switch (msg.what) {
				case 1:
					dismissProgressDialog();
					BaseHelper.log(TAG, strRet);
					try {
						String tradeStatus = "resultStatus=";
						int imemoStart = strRet.indexOf("resultStatus=");
						imemoStart += tradeStatus.length();
						int imemoEnd = strRet.indexOf(";memo=");
						tradeStatus = strRet.substring(imemoStart, imemoEnd);

						// 处理交易结果
						ResultChecker resultChecker = new ResultChecker(strRet);
						boolean retVal = resultChecker.isPayOk();
						if(retVal){
							// ResultChecker decides success; otherwise the extracted status code
							// is shown in an info dialog.
							DealBuyResultWithRecommendFragment.newInstance((ActionBarActivity) getActivity(),  dpDeal, dpPaymentInfo.getInt("ID"));
						} else {
							BaseHelper
							.showDialog(
									getActivity(),
									"提示",
									"状态码:"
											+ tradeStatus ,
                                    android.R.drawable.ic_dialog_info);
							}	
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}

				super.handleMessage(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
		};
	};
	
	 /**
	  * A progress dialog is shown only when pay reports the payment started; mHandler dismisses it
	  * when the result arrives.
	  */
	 private void aliClientPay(String orderInfo) {
	        MobileSecurePayer msp = new MobileSecurePayer();

	        boolean bRet = msp.pay(orderInfo, mHandler, 1, getActivity());

	        if (bRet) {
	        	showProgressDialog("正在支付");
	        }
	    }
	 
    /**
     * Content is "tradeNo||payType", e.g. "T1||2" gives tradeNo "T1" and payType 2. Fewer than two
     * parts does nothing, and a non-numeric payType throws and is caught with a toast.
     */
    private void dallanex(String orderInfo){
		try{
			if(!TextUtils.isEmpty(orderInfo)){
				String [] infos = orderInfo.split("\\|\\|");	
				if(infos.length>=2){
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://dallanex"));
					intent.putExtra("tradeNo", infos[0]);
					intent.putExtra("payType", Integer.parseInt(infos[1]));
					startActivityForResult(intent, DALLANEX);	
				}
			}
		}catch(Exception e){
			Toast.makeText(TuanApplication.instance(),"支付失败，请选择其他支付方式", Toast.LENGTH_SHORT).show();
		}
    }

	/**
	 * The flag is set after the UnionPay screen starts, so the next onResume, when the user
	 * returns, collects UPOMP's result.
	 */
	private void unionPay(String orderInfo) {
		Utils.setPackageName(TuanApplication.instance().getPackageName());
		UPOMP.init();
		Intent callbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://unionpay"));
		Bundle mBundle = new Bundle();
		mBundle.putString("xml", orderInfo);
		callbackIntent.putExtras(mBundle);
		startActivity(callbackIntent);
		unionPayCompleted = true;
	}

	/**
	 * The flag is cleared before reading so the result is handled once. UPOMP is re-initialised
	 * after the read, 0000 notifies the server and opens the result page, 9001 is silent, and
	 * other codes show respDesc.
	 */
	public void onResume() {
		super.onResume();
		if (unionPayCompleted) {
			unionPayCompleted = false;
			String resultMsg = UPOMP.getPayResult();
			UPOMP.init();
			if (resultMsg != null) {
				UnionPayXmlResultPaser.UnionPayResult result = UnionPayXmlResultPaser.parse(resultMsg);
				if (result != null) {
					if ("0000".equals(result.respCode)) {
						MApiRequest notifyUpompReq = BasicMApiRequest.mapiGet("https://app.example/notifyupompgn.bin?token="+accountService().token()+"&orderid="+dpPaymentInfo.getInt("ID")+"&merchantorderid="+result.merchantOrderId, CacheType.DISABLED);
						mapiService().exec(notifyUpompReq, this);
						DealBuyResultWithRecommendFragment.newInstance((ActionBarActivity) getActivity(),  dpDeal, dpPaymentInfo.getInt("ID"));
					} else if (!"9001".equals(result.respCode)) {
						showAlertDialog(result.respDesc);
					}
				}
			}
		}
	}
	
	@Override
	public void onRequestStart(MApiRequest req) {			
	}
	
	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {		
	}
	
	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {	
		dismissProgressDialog();
		
		// Only DPObject results are handled, and the request is identified by reference against
		// the two stored fields.
		if (resp.result() instanceof DPObject) {
			if (req == confirmOrderRequest) {
				confirmOrderRequest = null;
				DPObject dpObject = (DPObject) resp.result();
				// Flag 0 means paid, 1 the Alipay client, 2 a web page opened for result, 3
				// UnionPay and 5 dallanex; any other value does nothing.
				int flag = dpObject.getInt("Flag");
				if (flag == 0) {
					// success
					DealBuyResultWithRecommendFragment.newInstance((ActionBarActivity) getActivity(),  dpDeal, dpPaymentInfo.getInt("ID"));
				} else if (flag == 1) {
					aliClientPay(dpObject.getString("Content"));
				} else if (flag == 2) {
                    String url = dpObject.getString("Content");
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://payweb"));
                    intent.putExtra("url", url);
					startActivityForResult(intent, ALIPAYWAP);
				} else if (flag == 3) {
					unionPay(dpObject.getString("Content"));
				} else if(flag == 5){
					dallanex(dpObject.getString("Content"));
				}
			} else if (req == unbindRequest) {
				// The binding is dropped from both the field and the bundle, so the bank list
				// receives the extras without the old card.
				dpBindInfo = null;
				extraBundle.remove("bindinfo");
				Intent bankIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://banklist"));
				bankIntent.putExtra("com.dianping.t.ExtraBundle", extraBundle);
				startActivity(bankIntent);
			}
		}
	}
	
	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		dismissProgressDialog();
		final SimpleMsg message = resp.message();
		
		if (req == confirmOrderRequest) {
			confirmOrderRequest = null;
			// errorMsg becomes "title:content" for the toast. Message flag 1 instead shows a
			// non-cancelable dialog whose button opens home.
			errorMsg = message.title() + ":" + message.content();
			if (message.flag() == 1) {
				new AlertDialog.Builder(getActivity()).setTitle(message.title())
				.setMessage(message.content())
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://home"));
						startActivity(intent);
					}
				}).setCancelable(false).show();
			} else {
				Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
			}		
		} else if (req == unbindRequest) {
			// Clearing the field lets the user try the unbind again.
			unbindRequest = null;
			showAlertDialog("银行卡一键支付换绑失败，请重试");
		}
	}
	
	@Override
	protected void onProgressDialogCancel() {
		super.onProgressDialogCancel();		
		// Pending requests are aborted and cleared together with the progress dialog, so the next
		// tap can submit again.
		if (confirmOrderRequest != null) {
			mapiService().abort(confirmOrderRequest, this, true);
			confirmOrderRequest = null;
		}
		if (unbindRequest != null) {
			mapiService().abort(unbindRequest, this, true);
			unbindRequest = null;
		}
	}

}
