/*
 * Fills the editor with the launch text and URL, then waits for a login before the network choices
 * are set up; a logout or a cancelled login closes the screen. On submit, the trimmed text and the
 * checked-network bitmask are validated, and the mask is saved as the new default. One post then
 * carries text, mask, type, id and extra, and while it is pending further taps send nothing. Any
 * answer returns RESULT_OK and closes; a failure only shows the error.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.util.SnsHelper;
import com.dianping.t.widget.SnsView;

/**
 * Shares a text to the user's bound networks (dptuan://thirdshare?content=&type=&id=&extra=, extra
 * "url" appended to the text; dptuan://weiboshare?content=&extra=&platform=sina to Weibo). SnsView offers the bound networks and sends unbound ones to binding;
 * the checked ones are remembered as the sync mask. Needs a login.
 */
public class ThirdShareActivity extends BaseActivity implements View.OnClickListener, RequestHandler<MApiRequest, MApiResponse> {
	private EditText content;
	private SnsView snsView;
	private MApiRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.third_share);
		content = (EditText) findViewById(R.id.content);
		String text = getStringParam("content"), url = getIntent().getStringExtra("url");
		// Either part may be missing. Example: text "hi" and url "u" give "hi u"; no text and url
		// "u" give " u"; neither gives an empty editor.
		content.setText((text == null ? "" : text) + (url == null ? "" : " " + url));
		snsView = (SnsView) findViewById(R.id.sns_view);
		snsView.bindActivity(this);
		findViewById(R.id.submit).setOnClickListener(this);
		if (isLogined())
			initSns();
		else
			accountService().login(this);
	}

	/** dptuan://weiboshare (platform=sina) checks Weibo alone; the others check the remembered mask. */
	private void initSns() {
		snsView.setText("分享到：");
		// The offered networks are the bitwise union of the account's feed flags and the flags
		// SnsHelper holds.
		int feed = getAccount().feedFlag() | SnsHelper.instance(getApplicationContext()).getFeedFlag();
		if ("sina".equals(getStringParam("platform")))
			snsView.initSyncItem(feed, 1);
		else
			snsView.initSyncItem(preferences(), feed);
	}

	@Override
	public void onAccountSwitched(UserProfile profile) {
		super.onAccountSwitched(profile);
		// A null profile means the user logged out, so the screen closes. Otherwise the choices
		// are rebuilt for the new account.
		if (profile == null)
			finish();
		else
			initSns();
	}

	@Override
	public void onLoginCancel() {
		super.onLoginCancel();
		finish();
	}

	@Override
	protected void onDestroy() {
		// Pairs with bindActivity in onCreate, and runs before the base class's teardown.
		snsView.unbindActivity();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to SnsView as well as to the base class.
		snsView.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		int feed = snsView.getValue();
		String text = content.getText().toString().trim();
		// The text is checked before the networks, so with both missing only the text toast
		// appears.
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, "请输入分享内容", Toast.LENGTH_SHORT).show();
		} else if (feed == 0) {
			Toast.makeText(this, "请选择要分享到的网站", Toast.LENGTH_SHORT).show();
		} else if (request == null) {
			// The mask is saved before the post is sent, so it stays saved even if the share
			// fails.
			SnsHelper.updateSyncMask(preferences(), feed);
			// type and id fall back to 0 when absent; a missing extra is sent as an empty string
			// rather than left out.
			request = BasicMApiRequest.mapiPost("https://app.t.example/thirdsharegn.bin", "token", accountService().token(), "content", text,
					"feed", String.valueOf(feed), "type", String.valueOf(getIntParam("type", 0)), "id", String.valueOf(getIntParam("id", 0)),
					"extra", getStringParam("extra") == null ? "" : getStringParam("extra"));
			mapiService().exec(request, this);
			showProgressDialog("正在分享...");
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
		request = null;
		dismissProgressDialog();
		// A result that is not a DPObject still counts as success and only skips the toast.
		if (resp.result() instanceof DPObject)
			Toast.makeText(this, ((DPObject) resp.result()).getString("Content"), Toast.LENGTH_SHORT).show();
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		request = null;
		dismissProgressDialog();
		Toast.makeText(this, resp.message().content(), Toast.LENGTH_SHORT).show();
	}
}
