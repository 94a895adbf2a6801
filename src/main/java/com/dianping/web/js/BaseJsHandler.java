/*
 * Base class for handlers that answer a call from a page in a WebView. JsHandlerFactory fills the
 * host, context, args, callback id and URL through the setters before anything runs. doExec then
 * queues the subclass's exec, followed by a notice to the page's DPApp.did_handle_callback. The
 * two jsCallback overloads build a javascript: URL that calls DPApp.callback with the id and
 * either a JSON object or a quoted string.
 */
package com.dianping.web.js;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * JS-APP通信处理 基类
 */
public abstract class BaseJsHandler {
	protected WebView mHost;
	protected Context mContext;
	protected String mArgs;
	protected JSONObject argsJson;
	protected int mCallbackId;
	protected String mUrl;

	public void setArgs(String args) {
		this.mArgs = args;
		// argsJson is never null after this, so subclasses can read it without a check.
		this.argsJson = getArgsConvertToJSONObject(args);
	}

	/**
	 * Null, empty or unparsable args all give an empty JSONObject, and the parse error is
	 * swallowed.
	 */
	private JSONObject getArgsConvertToJSONObject(String args) {
		JSONObject argsJson = null;
		try {
			if (!TextUtils.isEmpty(args)) {
				argsJson = new JSONObject(args);
			} else {
				argsJson = new JSONObject();
			}
		} catch (Exception e) {
			// 解析失败时使用空对象
			argsJson = new JSONObject();
		}
		return argsJson;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	public void setHost(WebView host) {
		this.mHost = host;
	}

	public void setCallbackId(int callbackId) {
		this.mCallbackId = callbackId;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public abstract void exec();

	// 相同的功能分放在doExec()执行，各子类不同的的功能放在exec()执行
	public void doExec() {
		// 通过Handler投递到当前线程的消息队列中依次执行
		Handler handler = new Handler();

		// Both Runnables go to one Handler on the calling thread's Looper, so the page is told
		// only after exec has returned; the calling thread must have a Looper.
		handler.post(new Runnable() {
			@Override
			public void run() {
				exec();
			}
		});

		// 在exec()执行完成后执行
		handler.post(new Runnable() {
			@Override
			public void run() {
				mHost.loadUrl("javascript:window.DPApp.did_handle_callback()");
			}
		});
	}

	/**
	 * 统一jsCallback方法调用规范
	 * 
	 * @param callbackId
	 * @param jsonData
	 *            回调给JS的数据
	 */
	public void jsCallback(int callbackId, JSONObject jsonData) {
		// A null jsonData is sent as {}. The window.DPApp guards make the call a no-op on pages
		// that lack the bridge.
		String jsString = "javascript:" + "window.DPApp && "
				+ "window.DPApp.callback && "
				+ "window.DPApp.callback(" + callbackId + "," + 
				 (jsonData != null ? jsonData : new JSONObject()).toString()
				+ ");";
		this.mHost.loadUrl(jsString);
	}

	/**
	 * 统一jsCallback方法调用规范
	 * 
	 * @param callbackId
	 * @param data
	 *            回调给JS的数据
	 */
	public void jsCallback(int callbackId, String data) {
		String jsString = "javascript:" + "window.DPApp && "
				+ "window.DPApp.callback && " + "window.DPApp.callback("
				+ callbackId + "," + toJsStringLiteral(data) + ");";
		this.mHost.loadUrl(jsString);
	}

	/**
	 * JSONObject.quote escapes quotes and backslashes. U+2028 and U+2029 are escaped as well
	 * because they end a line inside a JavaScript string literal. A null data becomes the text
	 * "null".
	 */
	private static String toJsStringLiteral(String data) {
		return JSONObject.quote(String.valueOf(data))
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
	}

}
