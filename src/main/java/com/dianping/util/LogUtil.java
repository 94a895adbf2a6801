/*
 * Logs only when Environment reports debug and the call's level is at or above sLogLevel. Each
 * message is prefixed with the calling thread, file, line and method. Every overload passes
 * through getFinalMsg to android.util.Log.
 */
package com.dianping.util;

import android.util.Log;

import com.dianping.app.Environment;

public class LogUtil {

	public static final String TAG = "DP";
	
	/**
	 * Lowest level written. Log's constants rise from VERBOSE to ERROR, so setting Log.WARN drops
	 * v, d and i calls.
	 */
	public static int sLogLevel = Log.VERBOSE;
	
	public static boolean isDebug() {
		return Environment.isDebug();
	}

	public static void v(Object msg) {
		v(TAG, msg);
	}
	
	public static void v(String tag, Object msg) {
		if (isDebug() && sLogLevel <= Log.VERBOSE) Log.v(tag, getFinalMsg(msg));
	}

	public static void d(Object msg) {
		d(TAG, msg);
	}
	
	public static void d(String tag, Object msg) {
		if (isDebug() && sLogLevel <= Log.DEBUG) Log.d(tag, getFinalMsg(msg));
	}

	public static void i(Object msg) {
		i(TAG, msg);
	}
	
	public static void i(String tag, Object msg) {
		if (isDebug() && sLogLevel <= Log.INFO) Log.i(tag, getFinalMsg(msg));
	}

	public static void w(Object msg) {
		w(TAG, msg);
	}
	
	public static void w(String tag, Object msg) {
		if (isDebug() && sLogLevel <= Log.WARN) Log.w(tag, getFinalMsg(msg));
	}
	
	public static void e(Object msg) {
		e(TAG, msg);
	}
	
	public static void e(String tag, Object msg) {
		if (isDebug() && sLogLevel <= Log.ERROR) Log.e(tag, getFinalMsg(msg));
	}
	
	public static void e(Object msg, Throwable e) {
		e(TAG, msg, e);
	}

	public static void e(String tag, Object msg, Throwable e) {
		if (isDebug() && sLogLevel <= Log.ERROR) Log.e(tag, getFinalMsg(msg), e);
	}
	
	private static String getFinalMsg(Object msg) {
		// A null msg is logged as the text "null".
		String finalMsg = (msg != null) ? msg.toString() : "null";
		String extraMsg = getExtraMsg();
		if (extraMsg != null) {
			finalMsg = extraMsg + " - " + finalMsg;
		}
		return finalMsg;
	}
	
	private static String getExtraMsg() {
		StackTraceElement[] sts = Thread.currentThread().getStackTrace();
		if (sts != null) {
			// Skips native frames, Thread frames such as getStackTrace and LogUtil's own frames,
			// so the first remaining frame is the caller. That gives a prefix like "t:main
			// f:Foo.java l:42 m:onCreate - msg".
			for (StackTraceElement st : sts) {
				if (st.isNativeMethod()) {
					continue;
				}
				if (st.getClassName().equals(Thread.class.getName())) {
					continue;
				}
				if (st.getClassName().equals(LogUtil.class.getName())) {
					continue;
				}
				
				return "t:" + Thread.currentThread().getName() + " f:" + st.getFileName() + " l:" + st.getLineNumber() + " m:" + st.getMethodName();
				
			}
		}
		
		// When no frame qualifies, the message is logged without a prefix.
		return null;
	}
	
}
