package com.dianping.util.device;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/** The device facts the app reports with risk-checked actions. */
public class DeviceUtil {

	/** A JSON object: the business event, the device model and system, and its Wi-Fi. */
	public static String cxInfo(String business) {
		try {
			return new JSONObject().put("business", business).put("model", Build.MODEL)
					.put("brand", Build.BRAND).put("os", Build.VERSION.RELEASE)
					.put("mac", WifiUtil.mac()).put("wifi", WifiUtil.curWifiInfo()).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String wifiInfo() {
		return WifiUtil.wifiInfo();
	}
}
