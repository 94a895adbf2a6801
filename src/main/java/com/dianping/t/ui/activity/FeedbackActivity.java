/*
 * Collects a feedback message and an email address, validates both when the user taps submit, and
 * posts them through the mapi service. The click handler checks the content, then the email,
 * before calling submit, which builds the request parameters and stores the pending request. That
 * stored request also serves as a guard, so a second tap while a post is pending does nothing. The
 * activity handles its own request callbacks: a finish shows the server's message and closes the
 * screen, while a failure keeps the screen open and allows another submit.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dianping.app.Environment;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.util.Utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackActivity extends BaseActivity implements RequestHandler<MApiRequest, MApiResponse>{
	private EditText editContent;
	private EditText editEmail;
	private MApiRequest request;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback_layout);
		editContent = (EditText) findViewById(R.id.feedback_content);
		// The email field is an inner input view nested inside the feedback_email container, which
		// is why two lookups are chained.
		editEmail = (EditText) findViewById(R.id.feedback_email).findViewById(R.id.itemInput);
		// The email field is prefilled from the logged-in account, and the user can still edit it.
		if (getAccount() != null) {
			editEmail.setText(getAccount().email());
		}
		findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String email = editEmail.getText().toString();
				String content = editContent.getText().toString();
				// The content is trimmed only for this emptiness check; the untrimmed text is what
				// gets sent.
				if (TextUtils.isEmpty(content.trim())) {
					Toast.makeText(FeedbackActivity.this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
				} else if(isEmailValidate(email)){
					submit(email, content);
				}
			}
		});
	}

	/**
	 * Runs only while no request is pending. The request field stays non-null until
	 * onRequestFinish or onRequestFailed resets it, so repeated taps cannot send duplicate posts.
	 */
	public void submit(String email, String content) {
		if (request == null) {	
			ArrayList<String> params = new ArrayList<String>();
			String token = "";
			// The token stays empty when the user is not logged in, so neither the token parameter
			// nor the token and user id suffix is added.
			if (isLogined()) {
				token = this.accountService().token();
			}
			
			// Diagnostic context is appended to the content text itself. For example, content
			// "slow" with device id d1 and city 1 becomes "slow Device=d1;  City=1; ".
			if (!TextUtils.isEmpty(content)) {
				StringBuilder sb = new StringBuilder(content);
				if (!TextUtils.isEmpty(token)) {
					sb.append(" Token=").append(token).append("; ")
					  .append(" UserId=").append(this.getAccount().id());
				}
				if (!TextUtils.isEmpty(Environment.deviceId())) {
					sb.append(" Device=").append(Environment.deviceId()).append("; ");
				}
				if (!TextUtils.isEmpty(Environment.sessionId())) {
					sb.append(" Session=").append(Environment.sessionId()).append("; ");
				}
				
				// The city is appended without a check, so this line relies on city() returning
				// non-null.
				sb.append(" City=").append(city().id()).append("; ");;
				if (location() != null) {
					sb.append(" GPS(").append(location().latitude()).append(",").append(location().longitude()).
					append("); ");
				}
				// The parameter list alternates names and values and is turned into a flat String
				// array for mapiPost.
				params.add("content");
				params.add(sb.toString());
			}
			
			if (!TextUtils.isEmpty(token)) {
				params.add("token");
				params.add(token);
			}
			
			if (!TextUtils.isEmpty(email)) {
				params.add("email");
				params.add(email);
			}
			request = BasicMApiRequest.mapiPost("http://app.example/addfeedbackgn.bin", params.toArray(new String[0]));
			mapiService().exec(request, this);
			showProgressDialog("正在提交...");
		}
	}
	
	/**
	 * Accepts optional surrounding whitespace, a word-character local part with dot- or
	 * hyphen-joined segments, and a domain that ends in a letters-only suffix. For example, "
	 * a.b@x-y.com " matches, while "a@b" fails because it has no final dot suffix.
	 */
	private static final Pattern rfc2822 = Pattern.compile(
	        "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$"
	); 

	/**
	 * Checks that the email is filled in and well-formed, showing a toast otherwise.
	 */
	private boolean isEmailValidate(String email) {
		// The empty check runs first, so an empty address gets the fill-in toast rather than the
		// format toast. The flag becomes true only on the matching branch.
		boolean flag = false;
		if (TextUtils.isEmpty(email)) {
			Toast.makeText(this, "请填写邮箱地址", Toast.LENGTH_SHORT).show();
		} else {
			Matcher matcher = rfc2822.matcher(email);
			if (!matcher.matches()) {
				Toast.makeText(this, "请填写正确的邮箱地址", Toast.LENGTH_SHORT).show();
			} else {
				flag = true;
			}
		}
		return flag;
	}

	@Override
	public void onRequestStart(MApiRequest req) {}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// The dialog is dismissed before the result is read, so it closes even if the cast below
		// throws.
		dismissProgressDialog();
		DPObject dpSuccessMsg =null;
		// A result that is not a DPObject throws here and is caught. That leaves dpSuccessMsg
		// null, so no toast appears, but the screen still closes.
		try {
			dpSuccessMsg = (DPObject) resp.result();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (dpSuccessMsg != null) {
			Toast.makeText(FeedbackActivity.this,  dpSuccessMsg.getString("Content"), Toast.LENGTH_SHORT).show();
		} 
		Utils.hideKeyboard(editEmail);
		request = null;
		finish();
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		dismissProgressDialog();
		// Unlike the finish path, the screen stays open. Clearing request lets the user edit the
		// text and submit again.
		request = null;
		SimpleMsg simpleMsg = resp.message();
		if (simpleMsg != null) {
			Toast.makeText(this, resp.message().toString(), Toast.LENGTH_LONG).show();
		}
	}
}
