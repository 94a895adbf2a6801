/*
 * Reads an optional business key from the args and sends the string from DeviceUtil.cxInfo for it
 * to the page's DPApp.callback.
 */
package com.dianping.web.js;

import com.dianping.util.LogUtil;
import com.dianping.util.device.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CxJsHandler extends BaseJsHandler {

	@Override
	public void exec() {
		String business = "";
		String cxInfo = "";
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(mArgs);
			business = jsonObject.optString("business");
		} catch (JSONException | NullPointerException e) {
			LogUtil.e(e.toString());
		}
		cxInfo = DeviceUtil.cxInfo(business);
		// cxInfo is inserted unquoted, so it must be a JavaScript expression; the callback id is
		// sent as a quoted string.
		String url = "javascript:window.DPApp.callback('" + mCallbackId + "',"
				+ cxInfo + ")";
		mHost.loadUrl(url);
	}

}
