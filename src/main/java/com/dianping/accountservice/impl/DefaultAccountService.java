package com.dianping.accountservice.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dianping.accountservice.LoginResultListener;
import com.dianping.archive.DPObject;

/**
 * Logs in through the app's login screen (dptuan://login) or sign-up screen (dptuan://signup). The
 * listener of the pending login hears success when a profile with a token arrives, or cancel when
 * the screen gives up (cancelLogin).
 */
public class DefaultAccountService extends BaseAccountService {
	private LoginResultListener loginListener;

	public DefaultAccountService(Context context) {
		super(context);
	}

	@Override
	public void login(LoginResultListener listener) {
		open(listener, "dptuan://login");
	}

	@Override
	public void signup(LoginResultListener listener) {
		open(listener, "dptuan://signup");
	}

	private void open(LoginResultListener listener, String url) {
		loginListener = listener;
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (listener instanceof Activity) {
			((Activity) listener).startActivity(i);
		} else {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	@Override
	public void update(DPObject profile) {
		super.update(profile);
		LoginResultListener l = loginListener;
		if (l != null && !TextUtils.isEmpty(token())) {
			loginListener = null;
			l.onLoginSuccess(this);
		}
	}

	public void cancelLogin() {
		LoginResultListener l = loginListener;
		loginListener = null;
		if (l != null)
			l.onLoginCancel(this);
	}
}
