/*
 * Reads display metrics to convert dp and measure screen width, and checks through
 * ConnectivityManager whether the active network is Wi-Fi.
 */
package com.dianping.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DPUtils {

	public static int dip2px(Context context, float dp) {
		// Adding 0.5 rounds positive results: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getScreenWidthPixels(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** The active network is a connected Wi-Fi. */
	public static boolean isWIFIConnection(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// info is null when no network is active.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
