package com.dianping.user.sso;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dianping.t.ui.activity.TuanWebActivity;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQSSOLogin extends AbstractSSOLogin implements IUiListener {
	
	private String ssourl;
	
	@Override
	public void ssoCallback(int requesetCode, int resultCode, Intent data) {
	}

	@Override
	public void sso(String ssoUrl, Activity activity) {
		Uri uri = Uri.parse(ssoUrl);
		String appkey = uri.getQueryParameter("app_key");
		appkey = "YOUR_QQ_APP_ID";
		String scope = uri.getQueryParameter("scope");
		// Kept in a field because the SDK reports back later, through onComplete on this same
		// object.
		ssourl = uri.getQueryParameter("ssourl");
		
		Tencent mTencent = Tencent.createInstance(appkey, activity.getApplicationContext());
		mTencent.login(activity, scope, this);
	}

	@Override
	public void onCancel() {
		
	}

	@Override
	public void onComplete(JSONObject result) {
		// Each field falls back to an empty string when its key is missing, so a partial result
		// still produces a URL.
		String access_token = "";
		try {
			access_token = result.getString("access_token");
		} catch (JSONException e) {
		}
		String expires_in = "";
		try {
			expires_in = result.getString("expires_in");
		} catch (JSONException e1) {
		}
		String open_id = "";
		try {
			open_id = result.getString("openid");
		} catch (JSONException e1) {
		}
		String pay_token = "";
		try {
			pay_token = result.getString("pay_token");
		} catch (JSONException e1) {
		}
		
		//把access_token等跟踪信息加到ssoUrl后面，继续请求
		StringBuilder sb = new StringBuilder(ssourl);
		sb.append("token=").append(access_token);
		sb.append("&expires_in=").append(expires_in);
		sb.append("&openid=").append(open_id);
		sb.append("&pay_token=").append(pay_token);
		
		// Only a TuanWebActivity whose isFromDP accepts ssourl is refreshed; otherwise the built
		// URL is dropped.
		if(getActivity() instanceof TuanWebActivity && ((TuanWebActivity)getActivity()).isFromDP(ssourl)){
			((TuanWebActivity)getActivity()).refresh(sb.toString());
		}
	}

	@Override
	public void onError(UiError error) {
		
	}
}
