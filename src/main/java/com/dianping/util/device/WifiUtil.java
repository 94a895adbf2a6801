/*
 * Reads Wi-Fi details through a lazily cached system WifiManager and turns them into WifiModel
 * values. curWifi builds the model for the current connection; curWifiInfo serializes it, and
 * wifiInfo puts it first ahead of the other scanned networks before serializing the list.
 */
package com.dianping.util.device;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.dianping.app.DPApplication;
import com.dianping.util.Log;
import com.dianping.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class WifiUtil {

  private static WifiManager sWifiManager = null;

  public static WifiManager wifiManager() {
    if (sWifiManager == null) {
      sWifiManager = (WifiManager) DPApplication.instance().getSystemService("wifi");
    }
    return sWifiManager;
  }

  public static String mac() {
    String macAddress = "";
    try {
      // Any exception here is logged, and mac returns the empty string it started with.
      WifiInfo wifiInfo = wifiManager().getConnectionInfo();
      macAddress = wifiInfo.getMacAddress();
    } catch (Exception e) {
      LogUtil.e(e.toString());
    }
    return macAddress;
  }


  public static String wifiInfo() {
    WifiModel curWifiModel = curWifi();
    List<WifiModel> resultList = new ArrayList<WifiModel>();
    // The current connection goes first, even when it is the empty placeholder.
    resultList.add(curWifiModel);
    try {
      List<ScanResult> scanResultList = wifiManager().getScanResults();
      if (scanResultList != null) {
        for (ScanResult scanResult : scanResultList) {
          WifiModel wifiModel = new WifiModel(scanResult.SSID, scanResult.BSSID, scanResult.level);
          // Scan entries equal to the current connection are skipped, so it is not listed twice.
          if (curWifiModel == null || !wifiModel.equals(curWifiModel)) {
            resultList.add(wifiModel);
          }
        }
      }
    } catch (SecurityException e) {
      Log.e(e.toString());
      // A denied scan drops the whole result, current connection included.
      return "";
    }
    return WifiModel.listToString(resultList);
  }


  public static String curWifiInfo() {
    return curWifi().toDPString();
  }


  public static WifiModel curWifi() {
    WifiModel wifiModel;
    WifiInfo wifiInfo = wifiManager().getConnectionInfo();
    // No connection or an empty SSID yields an empty model, not null, so curWifiInfo can call
    // toDPString directly.
    if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID())) {
      wifiModel = new WifiModel(wifiInfo.getSSID(), wifiInfo.getBSSID(), wifiInfo.getRssi());
    } else {
      wifiModel = new WifiModel("", "", 0);
    }
    return wifiModel;
  }
}
