/*
 * Wraps the system Wi-Fi service and builds a list with the currently connected access point
 * first, followed by the other scanned access points ordered strongest first.
 */
package com.dianping.locationservice.impl10;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.Collections;
import java.util.List;

public class WifiInfoManager {
	private WifiManager wifi;

	public WifiInfoManager(Context c) {
		wifi = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
	}

	public WifiManager wifiManager() {
		return wifi;
	}

	public boolean startScan() {
		return wifi.startScan();
	}

	public boolean isWifiEnabled() {
		return wifi.isWifiEnabled();
	}

	public WifiInfoList getWifiInfos() {
		// With Wi-Fi off, no scan results are read and an empty list is returned.
		if (!wifi.isWifiEnabled()) {
			return new WifiInfoList();
		}

		final android.net.wifi.WifiInfo conn = wifi.getConnectionInfo();
		WifiInfo currentInfo=null;
				if(conn!=null && conn.getBSSID()!=null){
					currentInfo=new WifiInfo(conn.getBSSID(), conn.getRssi(),conn.getSSID());
				}

		final List<ScanResult> srList = wifi.getScanResults();
		final WifiInfoList wifiInfos = new WifiInfoList(srList == null ? 1 : srList.size());

		if (srList != null) {
			for (ScanResult sr : srList) {
				WifiInfo wi = new WifiInfo(sr);
				if (!wi.equals(currentInfo)) {
					wifiInfos.add(wi);
				}
			}
			// Sorting happens before the connected point is inserted at index 0, so it stays first
			// whatever its strength. Its own scan entry was skipped above by BSSID equality.
			Collections.sort(wifiInfos);
		}

		if(currentInfo!=null){
			wifiInfos.add(0, currentInfo);
		}
		return wifiInfos;
	}
}
