/*
 * Maps the method query parameter of a bridge URL to a registered BaseJsHandler subclass and
 * returns a configured instance of it. The static block registers share and cx. createJsHandler
 * reads method, args and callbackId from the URL and creates the class through its public
 * no-argument constructor. It then passes the parsed values into the handler's setters.
 */
package com.dianping.web.js;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.util.LogUtil;

import java.util.HashMap;

/**
 * JS-APP通信handler工厂类
 */
public class JsHandlerFactory {
	private static final HashMap<String, Class<?>> METHOD_CLASS_MAP = new HashMap<String, Class<?>>();

	static {
		registerJsHandler("share", ShareJsHandler.class);
		registerJsHandler("cx", CxJsHandler.class);
	}

	//注册JS-APP通信处理方法
	public static void registerJsHandler(String methodName, Class<?> clazz) {
		// Registering a name twice replaces the earlier class; debug builds also show a toast.
		if (METHOD_CLASS_MAP.containsKey(methodName)) {
			if (Environment.isDebug()) {
				Toast.makeText(DPApplication.instance(),
						"method " + methodName + " is already existed",
						Toast.LENGTH_SHORT).show();
			}
		}
		METHOD_CLASS_MAP.put(methodName, clazz);
	}

	public static BaseJsHandler createJsHandler(Context context, String url,
			WebView host) {
		BaseJsHandler jsHandler = null;
		Uri uri = Uri.parse(url);
		String method = uri.getQueryParameter("method");
		String args = uri.getQueryParameter("args");
		String strCallbackId = uri.getQueryParameter("callbackId");
		// callbackId defaults to 0 when it is absent or not an integer.
		int callbackId = 0;
		if(!TextUtils.isEmpty(strCallbackId)) { 
			try {
				callbackId = Integer.parseInt(strCallbackId);
			} catch (NumberFormatException e) {
				LogUtil.w(e.toString());
			}
		}
		try {
			// An unknown method makes get return null, and the resulting exception is caught here.
			// The same happens for a class that is not a BaseJsHandler or lacks a public
			// no-argument constructor.
			jsHandler = (BaseJsHandler) METHOD_CLASS_MAP.get(method).getConstructor().newInstance();
		} catch (Exception e) {
			LogUtil.w("url=" + url);
			LogUtil.w(e.toString());
		}
		// Callers receive null when no handler could be created.
		if (jsHandler != null) {
			jsHandler.setArgs(args);
			jsHandler.setContext(context);
			jsHandler.setHost(host);
			jsHandler.setCallbackId(callbackId);
			jsHandler.setUrl(url);
		}
		return jsHandler;
	}
}
