/*
 * Copies title, desc, image, url and extra from the args JSON into a ShareHolder and opens the
 * share dialog with it.
 */
package com.dianping.web.js;

import com.dianping.app.DPActivity;
import com.dianping.share.ShareHolder;
import com.dianping.share.ShareUtil;
import com.dianping.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分享 JS-APP 通信类
 */
public class ShareJsHandler extends BaseJsHandler {

	//用于分享的参数
	private ShareHolder mShareHolder;

	@Override
	public void exec() {
		// Reads the raw mArgs rather than argsJson, so null args return early and malformed JSON
		// is logged.
		if (mArgs == null) {
			Log.e("share args is null");
			return;
		}
		try {
			JSONObject json = new JSONObject(mArgs);
			// mContext must be a DPActivity; the cast in the dialog call is outside what the
			// JSONException catch covers.
			mShareHolder = new ShareHolder();
			mShareHolder.setTitle(json.optString("title"));
			mShareHolder.setDesc(json.optString("desc"));
			mShareHolder.setImageUrl(json.optString("image"));
			mShareHolder.setWebUrl(json.optString("url"));
			mShareHolder.setExtra(json.optString("extra"));
	
			//调用分享方法，弹出分享传播对话框
			ShareUtil.showShareListDialog((DPActivity) mContext, mShareHolder);
		} catch (JSONException e) {
			Log.e(e.toString());
		}
	}

}
