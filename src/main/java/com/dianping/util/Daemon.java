package com.dianping.util;

import android.os.HandlerThread;
import android.os.Looper;

/** One shared background thread for small jobs off the main thread. */
public class Daemon {

	private static HandlerThread thread;

	public static synchronized Looper looper() {
		if (thread == null) {
			thread = new HandlerThread("daemon");
			thread.start();
		}
		return thread.getLooper();
	}
}
