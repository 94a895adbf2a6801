package com.dianping.user.sso;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dianping.t.ui.activity.TuanWebActivity;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.Set;

public class SinaSSOLogin extends AbstractSSOLogin implements WeiboAuthListener {
	public static final String SCOPE = "friendships_groups_read";
	private Oauth2AccessToken mAccessToken;
	private SsoHandler mSsoHandler;
	private WeiboAuth mWeiboAuth;
	// 授权成功后继续请求的url，取自发起sso的url中的ssourl参数
	private String mSsoUrl;
	/**
	 * 1 selects reloading the web page and 2 selects broadcasts; any other value makes onComplete
	 * do nothing.
	 */
	private int mType = 1;

	@Override
	public void sso(String ssoUrl, Activity activity) {

		Uri appAuthUri = Uri.parse(ssoUrl);
		mSsoUrl = appAuthUri.getQueryParameter("ssourl");
		try {
			// A missing or non-numeric type throws NumberFormatException, which leaves mType at
			// its previous value (1 on a fresh instance).
			mType = Integer.parseInt(appAuthUri.getQueryParameter("type"));
		} catch (NumberFormatException e) {
		}

		String redirectURI = null;
		if (mSsoUrl != null) {
			redirectURI = mSsoUrl.split("\\?")[0];
		} else {
			redirectURI = appAuthUri.getQueryParameter("weboauthurl");
		}
		String appKey = appAuthUri.getQueryParameter("app_key");
		mWeiboAuth = new WeiboAuth(activity, appKey, redirectURI, SCOPE);
		mSsoHandler = new SsoHandler(activity, mWeiboAuth);
		mSsoHandler.authorize(this);
	}

	@Override
	public void ssoCallback(int requesetCode, int resultCode, Intent data) {
		// mSsoHandler is created in sso, so this call must come after sso.
		mSsoHandler.authorizeCallBack(requesetCode, resultCode, data);
	}

	@Override
	public void onComplete(Bundle values) {
		if (mType == 1) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			if (mAccessToken.isSessionValid()) {
				Set<String> keys = values.keySet();
				StringBuilder str = new StringBuilder();

				str.append(mSsoUrl);
				// Each entry becomes key=value&, so mSsoUrl should end in "?" or "&", and the
				// result ends with a trailing "&".
				for (String key : keys) {
					str.append(key).append("=").append(values.get(key))
							.append("&");
				}
				if (getActivity() instanceof TuanWebActivity && mSsoUrl != null && ((TuanWebActivity) getActivity()).isFromDP(mSsoUrl)) {
					((TuanWebActivity) getActivity()).refresh(str.toString());
				}
			}
		} else if (mType == 2) {
			// The Bundle's whole toString text is sent as the ssoresponse extra.
			notifySuccess(values.toString());
		}
	}

	@Override
	public void onCancel() {
		// With type 1, cancellation and errors are silent.
		if (mType == 2) {
			notifyFail();
		}
	}

	@Override
	public void onWeiboException(WeiboException e) {
		if (mType == 2) {
			notifyFail();
		}
	}

	private void notifySuccess(String response) {
		Intent intent = new Intent("com.dianping.t.share.ACTION_SSO_SUCCESS");
		intent.putExtra("ssoresponse", response);
		getActivity().sendBroadcast(intent);
	}

	private void notifyFail() {
		Intent intent = new Intent("com.dianping.t.share.ACTION_SSO_FAIL");
		getActivity().sendBroadcast(intent);
	}
}
