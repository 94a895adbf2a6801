/*
 * Immutable access-point reading (BSSID, SSID and signal in dBm) built from raw values or from a
 * scan result. It renders as a JSON object or a compact string, counts two readings as equal when
 * their BSSIDs match, and sorts the strongest signal first.
 */
package com.dianping.locationservice.impl10;

import android.net.wifi.ScanResult;

import org.json.JSONObject;

public class WifiInfo implements Comparable<WifiInfo> {
	public final String mac;
	public final String ssid;
	public final int dBm;

	public WifiInfo(String mac, int dBm, String ssid) {
		this.mac = mac;
		this.dBm = dBm;
		this.ssid = ssid;
	}

	public WifiInfo(ScanResult sr) {
		this.mac = sr.BSSID;
		this.dBm = sr.level;
		this.ssid = sr.SSID;
	}

	public JSONObject getGoogleLoc() {
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("mac_address", this.mac);
			obj.put("signal_strength", this.dBm);
			obj.put("ssid", this.ssid);
			obj.put("age", 0);
		} catch (Exception e) {
			obj = new JSONObject();
		}
		return obj;
	}

	public String getInfoString() {
		final StringBuilder sb = new StringBuilder();
		if (this.ssid != null) {
			// Pipes in the SSID become underscores and commas in the BSSID become dots, so the ','
			// field separator and the '|' entry separator used by the lists stay unambiguous.
			if (this.ssid.indexOf('|') < 0) {
				sb.append(this.ssid);
			} else {
				sb.append(this.ssid.replace('|', '_'));
			}
		}
		sb.append(',');
		if (this.mac != null) {
			if (this.mac.indexOf(',') < 0) {
				sb.append(this.mac);
			} else {
				sb.append(this.mac.replace(',', '.'));
			}
		}
		sb.append(',').append(this.dBm);
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		boolean r;
		if (o != this) {
			if (o instanceof WifiInfo) {
				WifiInfo wi = (WifiInfo) o;
				if (wi.mac == null) {
					r = this.mac == null;
				} else {
					r = wi.mac.equals(this.mac);
				}
			} else {
				r = false;
			}
		} else {
			r = true;
		}
		return r;
	}

	@Override
	public int hashCode() {
		return this.mac.hashCode();
	}

	@Override
	public int compareTo(WifiInfo another) {
		// Sorts by signal in descending order: for -40 against -70 this returns -30, so -40 sorts
		// first.
		return another.dBm - this.dBm;
	}
}
