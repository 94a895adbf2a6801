/*
 * Starts WeChat authorization when WXHelper reports support. It saves a random state and the
 * callback URL to preferences, sends the request, then finishes the activity; without support
 * nothing happens. ssoCallback is empty.
 */
package com.dianping.user.sso;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dianping.t.wxapi.WXHelper;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.UUID;

public class WXSSOLogin extends AbstractSSOLogin {

	@Override
	public void sso(String ssoUrl, Activity activity) {
		Uri uri = Uri.parse(ssoUrl);
		String scope = uri.getQueryParameter("scope");
		String callback = uri.getQueryParameter("callback");
		
		if(WXHelper.isSupportOpenId(activity)){
			String state = UUID.randomUUID().toString();
			// commit writes synchronously, so the state and callback are stored before the
			// activity is finished below.
			preferences(activity).edit()
					.putString("wx_sso_login_state", state)
					.putString("wx_sso_login_callback_url", callback)
					.commit();
			
			SendAuth.Req req = new SendAuth.Req();
			req.scope = scope;
			req.state = state;
			req.openId = "YOUR_WX_APP_ID";
			WXHelper.getWXAPI(activity).sendReq(req);
			activity.finish();
		}
	}

	@Override
	public void ssoCallback(int requesetCode, int resultCode, Intent data) {
		
	}

}
