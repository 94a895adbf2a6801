/*
 * Keeps social-sharing settings: a singleton holds the most recent Context and stores two bit
 * masks, "syncMask" and "my_feed_flag", in the app's private preferences file named after the
 * package. The instance save methods merge new bits into the stored mask with OR, while the static
 * update methods overwrite the stored value outright. Static helpers also check whether QQ is
 * installed, share to QQ friends through the Tencent SDK, and pass WeChat checks on to WXHelper.
 */
package com.dianping.t.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dianping.t.wxapi.WXHelper;
import com.dianping.util.Log;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class SnsHelper {

	private Context context;
	/**
	 * SINA_FEED through RENREN_FEED are single bits (1, 2, 4, 8), so several can be OR-ed into one
	 * stored mask and tested separately.
	 */
	public static final int SINA_FEED = 1;
	public static final int KAIXIN001_FEED = 2;
	public static final int QQ_FEED = 4;
	public static final int RENREN_FEED = 8;
	public static final int QQ_NUMBER_FEED = 50;
	
	public static final String ACTION_BIND = "com.dianping.action.BIND";
	
	public static final int BINDSNS_REQUEST = 1001;
	
	public static final boolean OPEN_WEIXIN_API = true;
	
	private static SnsHelper instance;

	private static final String LOG_TAG = SnsHelper.class.getSimpleName();
	

	private OnSnsBindListener onSnsBindListener;
	
	private static String qqAppId = "YOUR_QQ_APP_ID";
	
	private SnsHelper(Context context) {
		this.context = context;
	}

	/**
	 * Returns the one shared instance but replaces its Context on every call, so preference reads
	 * and writes use whichever Context was passed most recently.
	 */
	public static SnsHelper instance(Context context) {
		if (!hasInstance()) {
			instance = new SnsHelper(context);
		} else {
			instance.context = context;
		}
		return instance;
	}

	public static boolean hasInstance() {
		return instance != null;
	}

	public void saveSyncMask(int syncMask){
		int oldSyncMask = getSyncMask();
		final SharedPreferences.Editor editor = preferences(context).edit();
		// Bits are only ever added here: saving 4 over a stored 1 stores 5, and no call to this
		// method can clear a bit; updateSyncMask is the way to overwrite.
		editor.putInt("syncMask", syncMask | oldSyncMask);
		editor.commit();
	}
	
	public int getSyncMask(){
		return preferences(context).getInt("syncMask", 0);
	}
	
	public void saveFeedFlag(int feedFlag){
		int oldFeedFlag = getFeedFlag();
		final SharedPreferences.Editor editor = preferences(context).edit();
		// Same OR merge as saveSyncMask, applied to the feed flag key.
		editor.putInt("my_feed_flag", feedFlag | oldFeedFlag);
		editor.commit();
	}
	
	public int getFeedFlag(){
		return preferences(context).getInt("my_feed_flag", 0);
	}
	
	private SharedPreferences preferences(Context context) {
		// The file is named after the package and opened in private mode; the static update
		// methods act on these same values only when given this same preferences file.
		return context.getSharedPreferences(context.getPackageName(),
				Context.MODE_PRIVATE);
	}
	

	public void setOnSnsBindListener(OnSnsBindListener onSnsBindListener) {
		this.onSnsBindListener = onSnsBindListener;
	}
	
	/**
	 * Clears the static reference so the next instance(Context) call builds a new helper; a
	 * listener set on the old one is not carried over.
	 */
	public void recycle(){
		instance = null;
	}
	
	public interface OnSnsBindListener{
		void onBindSuccess(int type);
		void onBindCancel(int type);
	}


	public static void updateFeedFlag(SharedPreferences preferences,
			int feedFlag) {
		int orgFeedFlag = preferences.getInt("my_feed_flag", 0);
		Log.i(LOG_TAG, "updateFeedFlag feedFlag: "
				+ Integer.toBinaryString(feedFlag) + " ----org feedflag: "
				+ orgFeedFlag);
		// Writes only when the value differs and replaces the stored mask whole, which can clear
		// bits that saveFeedFlag had merged in.
		if (feedFlag != orgFeedFlag) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("my_feed_flag", feedFlag);
			editor.commit();
		}
	}
	
	
	public static void updateSyncMask(SharedPreferences preferences, int syncMask){
		int orgSyncMask = preferences.getInt("syncMask", 0);
		if (syncMask != orgSyncMask) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putInt("syncMask", syncMask);
			editor.commit();
		}
	}
	
	/**
	 * 判断微信功能是否开启
	 * @param checkFriendLine 是否检查朋友圈功能
	 */
	@Deprecated
	public static boolean checkSupportWX(Context context,boolean checkFriendLine){
		if(checkFriendLine) return WXHelper.isSupportShareFriends(context);
		return WXHelper.isSupportShare(context);
	}
	
	@Deprecated
	public static IWXAPI getWeiXinApi(Context context) {
		return WXHelper.getWXAPI(context);
	}
	
	/**
	 * 判断qq是否可用
	 */
	public static boolean isQQInstalled(Activity act){
		try{
			// getPackageInfo throws when the QQ package is not installed; any exception here is
			// reported as QQ being unavailable.
			act.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
		}catch(Exception e){
			return false;
		}
		return true;
	}
	
	/**
	 * 发送qq消息
	 */
	public static void shareToQQFriends(Activity activity,Bundle bundle,IUiListener shareListener){
		// A new Tencent client is created for each share using the class's configured app id, and
		// shareListener is handed straight to the share call.
		Tencent mTencent = Tencent.createInstance(qqAppId, activity);
		mTencent.shareToQQ(activity, bundle, shareListener);
	}
}
