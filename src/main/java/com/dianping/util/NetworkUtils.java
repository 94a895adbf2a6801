/*
 * Adds a "wifi" request header holding DeviceUtil's wifi info. Nothing is added when that info is
 * empty or the request returns no header list.
 */
package com.dianping.util;

import android.content.Context;
import android.text.TextUtils;

import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.util.device.DeviceUtil;

import java.util.List;

import org.apache.http.NameValuePair;

public class NetworkUtils {
	public static void addWifiInfo(MApiRequest req, Context context){
		/* WIFI信息 */
		final String wifis = DeviceUtil.wifiInfo();
		if(!TextUtils.isEmpty(wifis)){
			List<NameValuePair> headers = req.headers();
			if(headers != null){
				headers.add(new NameValuePair(){
					@Override
					public String getName() {
						return "wifi";
					}

					@Override
					public String getValue() {
						// wifis is final so the anonymous header can return it whenever it is
						// read.
						return wifis;
					}
				});
			}
		}
	}
}
