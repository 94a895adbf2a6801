package com.dianping.user.business;

/**
 * Sharing to Sina Weibo: the account is bound through the Weibo sign-in (SinaSSOLogin, type 2,
 * which answers by the broadcast com.dianping.t.share.ACTION_SSO_SUCCESS).
 */
public class SinaShareEngine implements IShareEngine {
	@Override
	public String getSsoLoginUrl() {
		return "dianping://sinassologin?type=2";
	}

	@Override
	public String getPlatform() {
		return "新浪微博";
	}

	@Override
	public String getSnsStatusName() {
		return "com.dianping.t.share.ACTION_SSO_SUCCESS";
	}
}
