/*
 * Picks a third-party SSO login object by which dianping scheme the URL contains.
 */
package com.dianping.user.sso;

import android.text.TextUtils;

public class ThirdSSOLoginFactory {
	public static IThirdSSOLogin ssoLogin(String ssoUrl){
		AbstractSSOLogin sso = null;
		if(!TextUtils.isEmpty(ssoUrl)){
			if(ssoUrl.contains("dianping://sinassologin")){
				sso = new SinaSSOLogin();
			}else if(ssoUrl.contains("dianping://wxssologin")){
				sso = new WXSSOLogin();
			}else if(ssoUrl.contains("dianping://qzonessologin")){
				sso = new QQSSOLogin();
			}
		}
		// Returns null when the URL is empty or matches no scheme; the first match in the checked
		// order wins.
		return sso;
	}
	
}
