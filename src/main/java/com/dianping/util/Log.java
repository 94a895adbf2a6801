package com.dianping.util;

/**
 * The app's logger. Messages below LEVEL (an android.util.Log priority) are dropped; the default
 * Integer.MAX_VALUE drops all, and the debug panel lowers it.
 */
public class Log {

	public static int LEVEL = Integer.MAX_VALUE;

	private static final String TAG = "dianping";

	public static void v(String tag, String msg) {
		if (LEVEL <= android.util.Log.VERBOSE) android.util.Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		if (LEVEL <= android.util.Log.DEBUG) android.util.Log.d(tag, msg);
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		if (LEVEL <= android.util.Log.INFO) android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		if (LEVEL <= android.util.Log.WARN) android.util.Log.w(tag, msg);
	}

	public static void e(String msg) {
		e(TAG, msg);
	}

	public static void e(String tag, String msg) {
		if (LEVEL <= android.util.Log.ERROR) android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		if (LEVEL <= android.util.Log.ERROR) android.util.Log.e(tag, msg, t);
	}
}
