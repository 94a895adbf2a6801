/*
 * Waits for a bank card binding to be confirmed after an SMS code is sent, by polling the bind
 * status with the stored sign number. onCreate reads the sign number, the origin ("account" or
 * "pay") and the mobile number from the extra bundle, and leaves the back stack if any is missing.
 * A Handler message 0 runs loadBindInfo. Each answer either ends polling (Status "1" moves on to
 * the next screen, Status "2" goes to failure handling) or posts another message five seconds
 * later. A broadcast carrying a new sign number starts a poll at once. A one-second Timer drives
 * the 60-second lock on the resend-code button.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.util.Log;
import com.dianping.util.actionbarcompat.ActionBarActivity;

import java.util.Timer;
import java.util.TimerTask;

public class BankBindVerifyFragment extends BaseFragment implements RequestHandler<MApiRequest, MApiResponse> {

	/**
	 * Serves both as the broadcast action the receiver listens for and as the fragment's tag in
	 * the transaction.
	 */
	public static final String ACTION_RECEIVE_VERIFY_CODE = "com.dianping.t.action.RECEIVE_VERIFY_CODE";

	private static final String TAG = BankBindVerifyFragment.class.getSimpleName();

	/**
	 * Delay in milliseconds between bind-status polls.
	 */
	private final int REQUEST_INTERVAL = 5 * 1000;
	private MApiRequest bindInfoRequest;

	private String signNo;
	private String mobile;
	private Bundle extraBundle;
	private DPObject dpBindInfo;
	private OnBankBindVerify onBankBindVerify;
	private Timer timer;
	private TextView countdownTextView;
	private Button reRequestCodeBtn;
	private String from;

	/**
	 * Stores the caller's extras under the key onCreate reads, then adds the fragment over the
	 * activity content on the back stack, so the popBackStack calls in onCreate remove it again.
	 */
	public static BankBindVerifyFragment newInstance(ActionBarActivity activity, Bundle extraBundle) {
		BankBindVerifyFragment f = new BankBindVerifyFragment();

		Bundle bundle = new Bundle();
		bundle.putBundle("com.dianping.t.ExtraBundle", extraBundle);
		f.setArguments(bundle);

		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(android.R.id.content, f, ACTION_RECEIVE_VERIFY_CODE);
		transaction.addToBackStack(null);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commitAllowingStateLoss();

		activity.invalidateOptionsMenu();
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the activity does not implement OnBankBindVerify, the cast throws and the listener
		// stays null. Resend clicks then do nothing, and verify failures fall through to the
		// failure screens.
		try {
			if (onBankBindVerify == null)
				onBankBindVerify = (OnBankBindVerify) activity;
		} catch (Exception e) {

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter(ACTION_RECEIVE_VERIFY_CODE);
		// The receiver is registered before the argument checks, so it is registered even when the
		// fragment pops itself; onDestroy unregisters it.
		registerReceiver(receiver, filter);
		if (getArguments() != null) {
			extraBundle = getArguments().getBundle("com.dianping.t.ExtraBundle");
		}
		if (extraBundle == null) {
			getFragmentManager().popBackStack();
			return;
		}
		signNo = extraBundle.getString("signno");
		from = extraBundle.getString("from");
		mobile = extraBundle.getString("mobile");
		if (TextUtils.isEmpty(signNo) || TextUtils.isEmpty(from) || TextUtils.isEmpty(mobile)) {
			getFragmentManager().popBackStack();
			return;
		}
		// mask the middle digits of the mobile number
		if (mobile.length() > 7) {
			// Keeps the first three digits and everything from index 7 on, for example
			// "13812345678" becomes "138****5678". Numbers of seven digits or fewer are shown
			// unmasked.
			mobile = mobile.substring(0, 3) + "****" + mobile.substring(7);
		}
		// The page view is logged only on first creation, not when the fragment is recreated from
		// saved state.
		if (savedInstanceState == null) {
			recordPageView("dptuan://bankbindverify");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.bank_bind_verify, container, false);
		((TextView) view.findViewById(R.id.textView2)).append(mobile);
		countdownTextView = (TextView) view.findViewById(R.id.count_down_text);
		reRequestCodeBtn = (Button) view.findViewById(R.id.btn_verify_code);
		// A click asks the activity to resend the code, restarts the 60-second countdown and logs
		// an event that depends on the origin.
		reRequestCodeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onBankBindVerify != null) {
					onBankBindVerify.onRequestVerifyCode();
					requestCodeCountdown();
					if ("account".equalsIgnoreCase(from)) {
						statisticsEvent("oneclick", "oneclick_message_more", "", 0);
					} else if ("pay".equalsIgnoreCase(from)) {
						statisticsEvent("oneclick", "oneclick_message_order", "", 0);
					}
				}
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle("短信验证");
		// The countdown starts as soon as the screen appears, since a code has just been sent, and
		// the first poll runs five seconds later.
		requestCodeCountdown();
		handler.sendEmptyMessageDelayed(0, REQUEST_INTERVAL);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		Utils.hideKeyboard(getView());
		// Polling restarts after each resume; onPause removes pending message 0 and aborts any
		// request in flight.
		handler.sendEmptyMessageDelayed(0, REQUEST_INTERVAL);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (bindInfoRequest != null) {
			mapiService().abort(bindInfoRequest, this, true);
			bindInfoRequest = null;
		}
		handler.removeMessages(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
		if (timer != null) {
			timer.cancel();
		}
	}

	/**
	 * Any request still running is aborted first, so at most one status request is outstanding.
	 * Caching is disabled so that every poll reaches the server.
	 */
	private void loadBindInfo() {
		if (bindInfoRequest != null) {
			mapiService().abort(bindInfoRequest, this, true);
			bindInfoRequest = null;
		}
		StringBuffer bf = new StringBuffer("https://app.t.example/");
		bf.append("bindstatusgn.bin?");
		bf.append("token=").append(accountService().token());
		bf.append("&externalsignno=").append(Uri.encode(signNo));
		bf.append("&roll=true");
		bindInfoRequest = BasicMApiRequest.mapiGet(bf.toString(), CacheType.DISABLED);
		mapiService().exec(bindInfoRequest, this);
		Log.i(TAG, "bindInfoRequest is running");
	}

	/**
	 * The old timer is cancelled before a new one is made, so only one countdown updates the
	 * views. The task runs at once and then every 1000 ms.
	 */
	private void requestCodeCountdown() {
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		countdownTimerTask = new CountdownTimerTask(60);
		timer.schedule(countdownTimerTask, 0, 1000);
	}

	/**
	 * Message 0 is the only message and means "poll the bind status now".
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				loadBindInfo();
				break;
			default:
				break;
			}
		}

	};

	private final BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// signNo is replaced by the broadcast extra even when that extra is empty, but a poll
			// starts only for a non-empty value.
			signNo = intent.getStringExtra("signno");
			if (!TextUtils.isEmpty(signNo)) {
				loadBindInfo();
			}
		}
	};
	private CountdownTimerTask countdownTimerTask;

	public interface OnBankBindVerify {
		public void onRequestVerifyCode();

		public void onVerifyFail(String errorcode, String errorMessage);
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		bindInfoRequest = null;
		SimpleMsg msg = resp.message();
		if (msg.flag() == 1) {
			showMessageDialog(msg);
		} else {
			handler.sendEmptyMessageDelayed(0, REQUEST_INTERVAL);
		}
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		bindInfoRequest = null;
		boolean isDpObject = resp.result() instanceof DPObject;
		try {
			if (isDpObject) {
				dpBindInfo = (DPObject) resp.result();
				Log.i(TAG, dpBindInfo.toString());
				if ("1".equals(dpBindInfo.getString("Status"))) {
					if ("account".equalsIgnoreCase(from)) {
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://bankinfo"));
						i.putExtra("from", "verify");
						i.putExtra("bindinfo", dpBindInfo);
						startActivity(i);
					} else if ("pay".equalsIgnoreCase(from)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://onekeypayconfirmorder"));
						// The order confirmation receives the whole original extra bundle with the
						// bind info added.
						extraBundle.putParcelable("bindinfo", dpBindInfo);
						intent.putExtra("com.dianping.t.ExtraBundle", extraBundle);
						startActivity(intent);
					}
					recordPageView("dptuan://bankbindsuccess");
				} else if ("2".equals(dpBindInfo.getString("Status"))) {
					onValidateCallback(dpBindInfo.getString("ResultCode"), dpBindInfo.getString("Description"));
				} else {
					handler.sendEmptyMessageDelayed(0, REQUEST_INTERVAL);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	/**
	 * Does nothing when errorCode is empty. The listed validation codes close this screen and
	 * report the failure to the activity when a listener exists. Other codes, or listed codes with
	 * no listener, record errorcode in the extras and open the failure fragment for the origin, or
	 * show an alert if the origin is unknown.
	 */
	private void onValidateCallback(String errorCode, String errorMsg) {
		Log.i(TAG, errorCode + " : " + errorMsg);
		if (!TextUtils.isEmpty(errorCode)) {
			if (errorCode.equalsIgnoreCase("verify_fail_of_card_no") || errorCode.equalsIgnoreCase("verify_fail_of_real_name")
					|| errorCode.equalsIgnoreCase("verify_fail_of_valid_date") || errorCode.equalsIgnoreCase("verify_fail_of_cert_no")
					|| errorCode.equalsIgnoreCase("verify_fail_of_mobile") || errorCode.equalsIgnoreCase("illegal_argument")) {
				if (onBankBindVerify != null) {
					// The pop happens immediately, before the callback, so the callback acts on
					// the screen underneath.
					getFragmentManager().popBackStackImmediate();
					onBankBindVerify.onVerifyFail(errorCode, errorMsg);
					return;
				}
			}
			extraBundle.putString("errorcode", errorCode);
			if ("account".equalsIgnoreCase(from)) {
				BankBindFailureFromAccount.newInstance((ActionBarActivity) getActivity(), errorMsg, extraBundle);
			} else if ("pay".equalsIgnoreCase(from)) {
				BankBindFailureFromPay.newInstance((ActionBarActivity) getActivity(), errorMsg, extraBundle);
			} else {
				showAlertDialog(errorMsg);
			}
		}
	}

	/**
	 * Timer ticks run on a background thread, so each tick posts its view updates to the UI
	 * thread, where remain is decremented. Starting from 60, the first tick shows 59. The 60th
	 * tick reaches 0 and enables the button, and later ticks keep it enabled because remain stays
	 * at or below 0.
	 */
	class CountdownTimerTask extends TimerTask {

		private int remain = 60;

		public CountdownTimerTask(int time) {
			this.remain = time;
		}

		@Override
		public void run() {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					remain--;
					if (remain > 0) {
						reRequestCodeBtn.setEnabled(false);
						countdownTextView.setText("如果1分钟之内未收到短信，" + remain + "秒后请");
					} else {
						reRequestCodeBtn.setEnabled(true);
						countdownTextView.setText("如果1分钟之内未收到短信，请");
					}
				}
			});

		}
	}

	@Override
	public void onRequestStart(MApiRequest req) {

	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {

	}
}
