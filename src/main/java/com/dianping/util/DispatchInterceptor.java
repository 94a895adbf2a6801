/*
 * Declares the same event methods as Activity's key, touch, trackball, generic-motion and shortcut
 * dispatch, plus onKeyDown and onConfigurationChanged, for an object that receives them.
 */
package com.dianping.util;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;

public interface DispatchInterceptor {
	boolean dispatchKeyEvent(KeyEvent event);

	boolean dispatchTouchEvent(MotionEvent ev);
	
	boolean dispatchTrackballEvent(MotionEvent ev);
	
	boolean dispatchGenericMotionEvent(MotionEvent ev);
	
	boolean dispatchKeyShortcutEvent(KeyEvent ev);

	boolean onKeyDown(int keyCode, KeyEvent event);

	void onConfigurationChanged(Configuration newConfig);

	
}
