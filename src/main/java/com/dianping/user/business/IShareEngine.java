package com.dianping.user.business;

public interface IShareEngine {
	/**
	 * 获取分享到第三方平台的url
	 * @return
	 */
	public String getSsoLoginUrl();
	/**
	 * 获取平台名字，如新浪，人人
	 * @return
	 */
	public String getPlatform();
	/**
	 * 被重定向到哪个url之后，就说明分享成功
	 * @return
	 */
	public String getSnsStatusName();
}
