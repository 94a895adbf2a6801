/*
 * Contract for starting a third-party SSO login and receiving the activity result afterwards.
 */
package com.dianping.user.sso;

import android.app.Activity;
import android.content.Intent;

public interface IThirdSSOLogin {
	
	/* 发起第三方SSOLOGIN */
	public void ssoLogin(String ssoUrl,Activity activity);
	/* SSO登陆的回调函数 */
	public void ssoCallback(int requesetCode,int resultCode,Intent data);

}
