/*
 * Static Android helpers: an SDK-level check, the device's Android ID, the app's own PackageInfo,
 * a launcher shortcut broadcast and a soft-keyboard controller. The controller is a Handler whose
 * show and hide only post messages. handleMessage then delays and retries showSoftInput or
 * hideSoftInputFromWindow, called by reflection on the input method service. Every keyboard action
 * is skipped when beforeCupcake is true.
 */
package com.dianping.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Method;

public class AndroidUtils {
	public static boolean beforeCupcake(){
		// Compares the legacy string SDK field, so only API levels 1 and 2 return true.
		return "2".equals(Build.VERSION.SDK) || "1".equals(Build.VERSION.SDK);
	}
	public static String androidId(Context c){
		return Settings.System.getString(c.getContentResolver(),Settings.Secure.ANDROID_ID);
	}
	public static PackageInfo getPackageInfo(Context c){
		PackageInfo pi = null;
		try {
			PackageManager pm = c.getPackageManager();
			pi = pm.getPackageInfo(c.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// Returns null when the package lookup fails, so callers must check.
		return pi;
	}
	
	/**
	 * 添加桌面快捷图标，需要权限 <uses-permission
	 * android:name="com.android.launcher.permission.INSTALL_SHORTCUT"/>
	 * 
	 * @param context
	 * @param title
	 * @param icon
	 * @param shortcutIntent
	 */
	public static void createShortcut(Context context, String title,
			Bitmap icon, Intent shortcutIntent) {
		Intent intent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		// Without an icon the broadcast carries only the name and the target intent.
		if(null!=icon){
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		}
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		context.sendBroadcast(intent);
	}

	public static interface SoftKeyboardController {
		void show();

		void hide();
	}

	public static SoftKeyboardController getSoftKeyboardController(View view){
		return new SoftKeyboardHandler(view);
	}

	/**
	 * Messages: 1 requests show, 2 is one show attempt, 3 requests hide, 4 is the hide attempt.
	 * Built with Handler's no-argument constructor, it runs on the creating thread's Looper.
	 */
	private static class SoftKeyboardHandler extends Handler
			implements SoftKeyboardController {
		final boolean beforeCupcake = AndroidUtils.beforeCupcake();
		final View view;
		/**
		 * Number of show attempts made since the last show or hide request.
		 */
		int count = 0;
		public SoftKeyboardHandler(View view) {
			this.view = view;
		}
		@Override
		public void show() {
			sendEmptyMessage(1);
		}
		@Override
		public void hide() {
			sendEmptyMessage(3);
		}
		@Override
		public void handleMessage(Message msg) {
			if(beforeCupcake){
				return;
			}
			switch(msg.what){
			case 1:
				count = 0;
				// Dropping pending 2 and 4 lets the newest show or hide request cancel an earlier
				// one; the first attempt runs 200 ms later.
				removeMessages(2);
				removeMessages(4);
				sendEmptyMessageDelayed(2, 200);
				break;
			case 2:
				// 反复尝试弹出软键盘，直到输入法激活或超过重试次数
				if (view.isShown()) {
					try {
						Object im = view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						Method sm = im.getClass().getDeclaredMethod("showSoftInput",View.class, int.class);
						sm.invoke(im, view,
								InputMethodManager.SHOW_IMPLICIT);
						// count values 0 through 10 pass, so at most 12 showSoftInput calls are
						// made; the 12th breaks without rescheduling.
						if(count++>10){
							break;
						}
						Method iam = im.getClass().getDeclaredMethod("isActive");
						// An active input method ends the retries.
						if((Boolean)iam.invoke(im)){
							return;
						}
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}
				}
				// Reached when the view is not yet shown (an uncounted retry) or the input method
				// is still inactive; the next attempt runs 100 ms later.
				sendEmptyMessageDelayed(2, 100);
				break;
			case 3:
				count = 0;
				removeMessages(2);
				removeMessages(4);
				sendEmptyMessageDelayed(4, 200);
				break;
			case 4:
				try {
					Object im = view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					Method hm = im.getClass().getDeclaredMethod("hideSoftInputFromWindow",IBinder.class, int.class);
					hm.invoke(im, view.getWindowToken(),	InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
					e.printStackTrace();
					return;
				}
				break;
			}
		}
	};
	
}
