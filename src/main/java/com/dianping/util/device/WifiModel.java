package com.dianping.util.device;

import java.util.List;

/** One Wi-Fi network: name, access point and signal level. Equal when name and access point are. */
public class WifiModel {

	private final String ssid, bssid;
	private final int level;

	public WifiModel(String ssid, String bssid, int level) {
		this.ssid = ssid == null ? "" : ssid;
		this.bssid = bssid == null ? "" : bssid;
		this.level = level;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof WifiModel && ssid.equals(((WifiModel) o).ssid) && bssid.equals(((WifiModel) o).bssid);
	}

	@Override
	public int hashCode() {
		return ssid.hashCode() * 31 + bssid.hashCode();
	}

	/** "ssid,bssid,level". */
	public String toDPString() {
		return ssid + "," + bssid + "," + level;
	}

	/** The networks' toDPString() joined by "|". */
	public static String listToString(List<WifiModel> list) {
		StringBuilder sb = new StringBuilder();
		for (WifiModel m : list) {
			sb.append(sb.length() == 0 ? "" : "|").append(m.toDPString());
		}
		return sb.toString();
	}
}
