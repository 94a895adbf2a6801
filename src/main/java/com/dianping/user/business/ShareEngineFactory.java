/*
 * Maps a share-type code to an IShareEngine. The FEED_ constants are distinct bit values, yet
 * every code, listed or not, yields a new SinaShareEngine.
 */
package com.dianping.user.business;

public class ShareEngineFactory {

	/**
	 * 微博
	 */
	public static final int FEED_SINA_WEIBO = 0x01;
	/**
	 * 开心
	 */
	public static final int FEED_KAIXIN = 0x02;
	/**
	 * 腾讯微博
	 */
	public static final int FEED_TECENT_WEIBO = 0x04;
	/**
	 * 人人
	 */
	public static final int FEED_RENREN = 0x08;
	/**
	 * 支付宝
	 */
	public static final int FEED_ALIPAY = 0x10;
	/**
	 * QZONE
	 */
	public static final int FEED_QZONE = 0x20;
	/**
	 * 
	 * 创建分享引擎，未知类型默认使用新浪微博
	 * 
	 * @param type
	 * @return
	 */
	public static IShareEngine createShareEngine(int type) {
		IShareEngine engine = null;
		switch (type) {
		case FEED_SINA_WEIBO:
			engine = new SinaShareEngine();
			break;
		// Codes other than FEED_SINA_WEIBO land here, including combined bits such as 0x03.
		default:
			engine = new SinaShareEngine();
			break;
		}
		return engine;
	}
}
