/*
 * Collects card details for a bank chosen earlier, checks them on the device and posts them to a
 * bind endpoint. The bank record and the origin tag arrive in a shared extras bundle, which later
 * travels on to the verification or failure fragments. Clicking confirm runs isValid and then
 * bindBank, which keeps at most one request in flight in bindbankRequest. A successful reply
 * carries a sign number that either opens the verify-code fragment or, when that fragment is
 * already showing, is broadcast to it. Failures with flag 1 go through onValidateCallback to a
 * field error, an alert or a failure fragment chosen by origin.
 */
package com.dianping.t.ui.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.ui.fragment.BankBindFailureFromAccount;
import com.dianping.t.ui.fragment.BankBindFailureFromPay;
import com.dianping.t.ui.fragment.BankBindVerifyFragment;
import com.dianping.t.util.Base64Utils;
import com.dianping.util.Log;

import java.util.Calendar;

public class BankInfoEditorActivity extends BaseActivity implements
		View.OnClickListener, BankBindVerifyFragment.OnBankBindVerify,
		RequestHandler<MApiRequest, MApiResponse> {

	private static final String TAG = BankInfoEditorActivity.class
			.getSimpleName();

	/**
	 * Bank record whose BankId, BankName, BankLogo and NeedValidDate fields drive the form;
	 * onCreate finishes the activity when it is absent.
	 */
	private DPObject dpBankInfo;
	/**
	 * Origin tag, compared case-insensitively with "account" and "pay" to pick the statistics
	 * event and the failure fragment.
	 */
	private String from;
	/**
	 * Bundle taken from the intent and extended with errorcode, signno and mobile before it is
	 * handed to the fragments.
	 */
	private Bundle extraBundle;

	private TextView bankInfoEditText;
	private EditText bankCardNoEditText;
	private EditText userNameEditText;
	private EditText userIdentityEditText;
	private EditText cardExpirEditText;
	private EditText userMobilEditText;

	/**
	 * Non-null only while a bind request is pending; it blocks duplicate submissions and is
	 * cleared in both callbacks and on progress-dialog cancel.
	 */
	private MApiRequest bindbankRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extraBundle = getIntent().getBundleExtra("com.dianping.t.ExtraBundle");
		// A missing bundle, bank record or origin tag closes the screen before any view is built,
		// so setupView can rely on dpBankInfo being set.
		if (extraBundle == null) {
			finish();
			return;
		}
		dpBankInfo = (DPObject) extraBundle.getParcelable("bankinfo");
		from = extraBundle.getString("from");
		if (dpBankInfo == null || TextUtils.isEmpty(from)) {
			finish();
			return;
		}

		Log.i(TAG, dpBankInfo.toString());

		setupView();
	}

	private void setupView() {

		setContentView(R.layout.bank_info_editor);

		bankInfoEditText = (TextView) findViewById(R.id.bank_info);
		bankCardNoEditText = (EditText) findViewById(R.id.bank_card_no);
		userNameEditText = (EditText) findViewById(R.id.user_name);
		userIdentityEditText = (EditText) findViewById(R.id.user_identity);
		userMobilEditText = (EditText) findViewById(R.id.user_mobile);
		cardExpirEditText = (EditText) findViewById(R.id.card_expire_date);
		((Button) findViewById(R.id.confirm_register))
				.setOnClickListener(this);
		((Button) findViewById(R.id.register_agreement))
				.setOnClickListener(this);

		// The logo is decoded from the base64 BankLogo string and drawn to the left of the bank
		// name.
		BitmapDrawable bankLogo = new BitmapDrawable(getResources(),Base64Utils.getBitmapFromBase64Str(dpBankInfo.getString("BankLogo")));
		bankInfoEditText.setText(dpBankInfo.getString("BankName"));
		bankInfoEditText.setCompoundDrawablesWithIntrinsicBounds(bankLogo, null, null, null);

		// isValid and bindBank test the same flag, so a hidden expiry field is never read.
		if (!dpBankInfo.getBoolean("NeedValidDate")) {
			cardExpirEditText.setVisibility(View.GONE);
		}
	}

	private boolean isEmpty(CharSequence str) {
		// Whitespace-only input counts as empty, e.g. "   " trims to "" and fails.
		return TextUtils.isEmpty(str) || TextUtils.isEmpty(str.toString().trim());
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Drops the error popups when the screen is left so they do not linger on return.
		clearErrors();
	}

	private void clearErrors() {
		bankCardNoEditText.setError(null);
		userNameEditText.setError(null);
		userIdentityEditText.setError(null);
		userMobilEditText.setError(null);
		cardExpirEditText.setError(null);
	}

	/**
	 * Checks the fields from top to bottom and stops at the first failure, marking and focusing
	 * only that field; true is returned only when every check passes.
	 */
	private boolean isValid() {
		boolean valid = false;

		CharSequence inputText = bankCardNoEditText.getText();
		if (isEmpty(inputText)) {
			bankCardNoEditText.setError("银行卡号不能为空");
			bankCardNoEditText.requestFocus();
			return valid;
		}

		inputText = userNameEditText.getText();
		if (isEmpty(inputText)) {
			userNameEditText.setError("姓名不能为空");
			userNameEditText.requestFocus();
			return valid;
		}

		inputText = userIdentityEditText.getText();
		if (isEmpty(inputText)) {
			userIdentityEditText.setError("身份证号码不能为空");
			userIdentityEditText.requestFocus();
			return valid;
		} else if (inputText.length() == 15 || inputText.length() == 18) {
		} else {
			// Reached when the text is neither 15 nor 18 characters long; only the length is
			// checked, on the untrimmed text, so surrounding spaces count.
			userIdentityEditText.setError("身份证号码输入有误");
			userIdentityEditText.requestFocus();
			return valid;
		}

		inputText = userMobilEditText.getText();
		if (isEmpty(inputText)) {
			userMobilEditText.setError("手机号码不能为空");
			userMobilEditText.requestFocus();
			return valid;
		} else if (inputText.toString().startsWith("1") && inputText.length() == 11) {
		} else {
			// Only the leading "1" and the length of exactly 11 characters are checked;
			// "13800000000" passes, a value starting with "2" fails.
			userMobilEditText.setError("手机号码必须是1开头的11位数字");
			userMobilEditText.requestFocus();
			return valid;
		}

		if (dpBankInfo.getBoolean("NeedValidDate")) {
			inputText = cardExpirEditText.getText();
			if (isEmpty(inputText)) {
				cardExpirEditText.setError("卡片有效期不能为空");
				cardExpirEditText.requestFocus();
				return valid;
			} else if (inputText.length() != 4) {
				// The expiry is typed as four characters, MMYY, with no separator.
				cardExpirEditText.setError("卡片有效期输入有误");
				cardExpirEditText.requestFocus();
				return valid;
			} else {
				try {
					int nowMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;
					// Takes the last two digits of the four-digit year so it compares directly
					// with the YY the user types.
					int nowYear = Integer.valueOf((Calendar.getInstance().get(Calendar.YEAR) + "").substring(2));
					// For "0928", month is 9 and year is 28; non-digit input throws
					// NumberFormatException, which the catch below reports as a bad entry.
					int month = Integer.valueOf(inputText.subSequence(0, 2).toString());
					int year = Integer.valueOf(inputText.subSequence(2, 4).toString());
					if (month < 1 || month > 12) {
						cardExpirEditText.setError("卡片有效期输入有误");
						cardExpirEditText.requestFocus();
						return valid;
					}

					// Non-short-circuit | and & are used on booleans; the result is the same as ||
					// and && because neither side has side effects. A card is valid through the
					// end of its month. Months outside 01-12 are rejected above.
					if (year < nowYear| (year == nowYear& month < nowMonth)) {
						cardExpirEditText.setError("卡片有效期不得早于当前日期");
						cardExpirEditText.requestFocus();
						return valid;
					}
				} catch (Exception e) {
					// Any parse failure in the expiry check ends up here as an input error.
					cardExpirEditText.setError("卡片有效期输入有误");
					cardExpirEditText.requestFocus();
					return valid;
				}
			}
		}

		valid = true;
		return valid;
	}

	/**
	 * Maps a server or fragment error code to the matching field; an empty code is ignored. An
	 * unknown code is stored as errorcode in the bundle and shown in the failure fragment that
	 * matches the origin.
	 */
	private void onValidateCallback(String errorCode, String errorMsg) {
		Log.i(TAG, errorCode + " : " + errorMsg);
		if (TextUtils.isEmpty(errorCode)) {
			return;
		}
		if (errorCode.equalsIgnoreCase("verify_fail_of_card_no")) {
			bankCardNoEditText.setError(errorMsg);
			bankCardNoEditText.requestFocus();
		} else if (errorCode.equalsIgnoreCase("verify_fail_of_real_name")) {
			userNameEditText.setError(errorMsg);
			userNameEditText.requestFocus();
		} else if (errorCode.equalsIgnoreCase("verify_fail_of_valid_date")) {
			cardExpirEditText.setError(errorMsg);
			cardExpirEditText.requestFocus();
		} else if (errorCode.equalsIgnoreCase("verify_fail_of_cert_no")) {
			userIdentityEditText.setError(errorMsg);
			userIdentityEditText.requestFocus();
		} else if (errorCode.equalsIgnoreCase("verify_fail_of_mobile")) {
			userMobilEditText.setError(errorMsg);
			userMobilEditText.requestFocus();
		} else if (errorCode.equalsIgnoreCase("illegal_argument")) {
			// An illegal_argument code is shown as a dialog rather than tied to one field.
			showAlertDialog(errorMsg);
		} else {
			extraBundle.putString("errorcode", errorCode);
			if ("account".equalsIgnoreCase(from)) {
				BankBindFailureFromAccount.newInstance(this, errorMsg, extraBundle);
			} else if ("pay".equalsIgnoreCase(from)) {
				BankBindFailureFromPay.newInstance(this, errorMsg, extraBundle);
			} else {
				showAlertDialog(errorMsg);
			}
			// Clears the field errors once a failure fragment or dialog has taken over the
			// message.
			clearErrors();
		}
	}

	@Override
	protected void onProgressDialogCancel() {
		super.onProgressDialogCancel();
		if (bindbankRequest != null) {
			// Aborts the pending request when the user cancels the progress dialog and clears the
			// field so the next confirm can submit again.
			mapiService().abort(bindbankRequest, this, true);
			bindbankRequest = null;
		}
	}
	
	private void bindBank() {
		if (isValid()) {
			// Validation has already run, and may have marked fields, before a pending request
			// stops the resubmission.
			if (bindbankRequest != null) {
				Log.i(TAG, "bindbankRequest is running");
				return;
			}

			if (dpBankInfo.getBoolean("NeedValidDate")) {
				String expireDate = cardExpirEditText.getText().toString();
				// The server receives "MM/YY", e.g. "0928" becomes "09/28"; isValid has already
				// ensured four characters.
				expireDate = expireDate.substring(0, 2) + "/" + expireDate.substring(2, 4);
				bindbankRequest = BasicMApiRequest.mapiPost(
						"https://app.tuan.example/bindbankgn.bin",
						"bankid", dpBankInfo.getString("BankId"),
						"cardno", bankCardNoEditText.getText().toString(),
						"name", userNameEditText.getText().toString(),
						"identity", userIdentityEditText.getText().toString(),
						"mobile", userMobilEditText.getText().toString(),
						"validdate", expireDate,
						"token", accountService().token());
			} else {
				// Same post without validdate, for banks that need no expiry.
				bindbankRequest = BasicMApiRequest.mapiPost(
						"https://app.tuan.example/bindbankgn.bin",
						"bankid", dpBankInfo.getString("BankId"),
						"cardno", bankCardNoEditText.getText().toString(),
						"name", userNameEditText.getText().toString(),
						"identity", userIdentityEditText.getText().toString(),
						"mobile", userMobilEditText.getText().toString(),
						"token", accountService().token());
			}
			mapiService().exec(bindbankRequest, this);

			// While the verify-code fragment is open, this call is a resend started by that
			// fragment, so no progress dialog is shown.
			if (getSupportFragmentManager().findFragmentByTag("com.dianping.t.action.RECEIVE_VERIFY_CODE") == null) {
				showProgressDialog("正在提交...");
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.confirm_register:
			bindBank();
			// The statistics event fires after bindBank even when validation failed.
			if ("account".equalsIgnoreCase(from)) {
				statisticsEvent("oneclick", "oneclick_bank_submit_more", "", 0);
			} else if ("pay".equalsIgnoreCase(from)) {
				statisticsEvent("oneclick", "oneclick_bank_submit_order", "", 0);
			}
			break;
		case R.id.register_agreement:
			Intent rookieIntent = new Intent("com.dianping.t.action.WEBVIEW");
			rookieIntent.putExtra("url", "http://www.tuan.example/events/mt/oneclickpay/index.html");
			startActivity(rookieIntent);
			break;
		}
	}
	
	@Override
	public void onRequestStart(MApiRequest req) { }

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) { }

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		dismissProgressDialog();
		bindbankRequest = null;
		try {
			// The result is expected to be a DPObject whose Content is the sign number; a cast or
			// lookup failure is only logged.
			DPObject signNoResult = (DPObject) resp.result();
			String signNo = signNoResult.getString("Content");
			// The first success opens the verify fragment with the sign number and mobile, and
			// later successes broadcast the new sign number to the open fragment.
			if (getSupportFragmentManager().findFragmentByTag("com.dianping.t.action.RECEIVE_VERIFY_CODE") == null) {
				extraBundle.putString("signno", signNo);
				extraBundle.putString("mobile", userMobilEditText.getText().toString());
				BankBindVerifyFragment.newInstance(this, extraBundle);
				clearErrors();
			} else {
				Intent intent = new Intent("com.dianping.t.action.RECEIVE_VERIFY_CODE");
				intent.putExtra("signno", signNo);
				sendBroadcast(intent);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		dismissProgressDialog();
		bindbankRequest = null;

		// While the verify fragment is showing, failures are not surfaced here.
		if (getSupportFragmentManager().findFragmentByTag("com.dianping.t.action.RECEIVE_VERIFY_CODE") == null) {
			SimpleMsg msg = resp.message();
			// Flag 0 shows a general message dialog; flag 1 carries the error code in the title
			// and the text in the content; any other flag does nothing.
			if (msg.flag() == 0) {
				showMessageDialog(msg);
			} else if (msg.flag() == 1){
				onValidateCallback(msg.title(), msg.content());
			}
		}
	}
	
	@Override
	public void onRequestVerifyCode() {
		// A new code is requested by submitting the same form again, which reruns the full
		// validation.
		bindBank();
	}

	@Override
	public void onVerifyFail(String errorCode, String errorMsg) {
		// Failures reported by the verify fragment take the same route as server failures.
		onValidateCallback(errorCode, errorMsg);
	}
	
}
