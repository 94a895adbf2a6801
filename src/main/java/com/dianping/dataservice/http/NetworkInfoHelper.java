package com.dianping.dataservice.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import org.apache.http.HttpHost;

/**
 * The current network: its kind and the HTTP proxy it goes through.
 */
public class NetworkInfoHelper {
	private final Context context;

	public NetworkInfoHelper(Context context) {
		this.context = context;
	}

	/** The system HTTP proxy, or null when there is none. */
	public HttpHost getProxy() {
		String host = System.getProperty("http.proxyHost");
		if (TextUtils.isEmpty(host))
			return null;
		String port = System.getProperty("http.proxyPort");
		return new HttpHost(host, TextUtils.isEmpty(port) ? 80 : Integer.parseInt(port));
	}

	/** "wifi", "mobile" (with its subtype, e.g. "mobile(LTE)") or "unknown" when not connected. */
	public String getNetworkInfo() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return "unknown";
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return "wifi";
		return TextUtils.isEmpty(info.getSubtypeName()) ? "mobile" : "mobile(" + info.getSubtypeName() + ")";
	}
}
