/*
 * Handles source messages according to their code. Codes 1006 and 1015 are passed on with type 11.
 * Request messages are turned into wrapped responses through ResponseWrapperFactory and are then
 * either dispatched as new type 13 messages carrying a reply code or handed to the message's
 * callback. Request data is an Object array holding body bytes, content type, cache key or URL,
 * and an optional policy list, which wrapResponse reads in that order. Two further codes
 * pre-connect to the gateway or set the gateway host.
 */
package com.alipay.android.app.source;

import android.text.TextUtils;

import com.alipay.android.app.assist.MspAssistUtil;
import com.alipay.android.app.base.message.IMessageHandlerAdapter;
import com.alipay.android.app.base.message.MsgSubject;
import com.alipay.android.app.base.message.MspMessage;
import com.alipay.android.app.exception.NetErrorException;
import com.alipay.android.app.pay.GlobalConstant;
import com.alipay.android.app.source.utils.CookieManager;
import com.alipay.android.app.source.utils.UrlUtil;
import com.alipay.android.app.sys.GlobalContext;
import com.alipay.android.app.util.LogAgent;
import com.alipay.android.app.util.LogUtils;

import java.io.IOException;
import java.util.List;

public class SourceMessageHandlerAdapter implements IMessageHandlerAdapter {

	@Override
	public void handleMessage(MspMessage msg) throws IOException, NetErrorException {
		
		LogUtils.verbose(getClass().getSimpleName() + "  msg string " + msg.toString());
		
		MspMessage result = new MspMessage();
		result.id = msg.id;
		result.type = 13;

		String cacheKey = null;
		String url = null;
		Object[] params = null;

		switch (msg.code) {

		case 1006:
		case 1015:
			// 转交给下一个处理者
			msg.type = 11;
			MsgSubject.getInstance().dispatch(msg);
			break;

		case 1008:
			params = (Object[]) msg.data;
			// Only arrays with at least four elements are handled; shorter ones send no reply.
			if (params != null && params.length > 3) {
				url = (String) params[2];
			}
			if(params != null && params.length > 3){
				String serverUrl = UrlUtil.getServerUrl(url, String.valueOf(result.id), false);
				// The resolved server URL replaces the original in slot 2, and wrapResponse then
				// uses it as the cache key.
				params[2] = serverUrl;
				msg.data = params;
				try {
					result.data = wrapResponse(msg.data, result.id);
				} catch (IOException ioe) {
					// On an I/O failure the original URL is recorded as failed and the exception
					// is rethrown, so no 1011 result is dispatched.
					UrlUtil.recordFailedUrl(String.valueOf(result.id), url);
					MspAssistUtil.reportNetError(url, serverUrl);
					throw ioe;
				}
				result.code = 1011;
				MsgSubject.getInstance().dispatch(result);
			}
			break;

		case 1009:
			// Here the data is the cache key itself; wrap receives an empty body, an empty content
			// type, no policy and sequence 0.
			cacheKey = (String) msg.data;
			result.data = ResponseWrapperFactory.getWrapper(cacheKey)
					.wrap(new byte[] {}, "", cacheKey, null, 0);
			result.code = 1012;
			MsgSubject.getInstance().dispatch(result);
			break;
			
		case 1021:
			// 预连接
			try {
				CookieManager.b(null);
				url = msg.data != null ? msg.data.toString() : null;
				url = UrlUtil.getServerUrl(url, null, true);
				// For example, a resolved URL ending in gateway.do becomes one ending in test.htm
				// before the request is sent.
				url = url.replace("gateway.do", "test.htm");
				wrapResponse(new Object[] { "pre-connect".getBytes(), null, url }, result.id);
			} catch (Throwable e) {
				LogAgent.recordException(e,false);
				LogUtils.printException(e);
			}
			
			break;
			
		case 1024:
			try {
				// On success a 1025 message carrying the original callback is dispatched; on
				// failure the exception goes directly to the callback instead.
				Object resultCached = wrapResponse(msg.data, result.id);
				MspMessage resultTemp = new MspMessage();
				resultTemp.id = msg.id;
				resultTemp.code = 1025;
				resultTemp.type = 13;
				resultTemp.callback = msg.callback;
				resultTemp.data = resultCached;
				MsgSubject.getInstance().dispatch(resultTemp);
			} catch (Exception e) {
				if (msg.callback != null) {
					msg.callback.onResult(e);
				}
			}

			break;
		case 1026:
			Object callback = null;
			try {
				// The callback receives either the wrapped response or the exception that was
				// thrown.
				callback = wrapResponse(msg.data, result.id);
			} catch (Exception e) {
				callback = e;
			}

			if (msg.callback != null) {
				msg.callback.onResult(callback);
			}
			break;
		case 1027:
			// 设置网关IP
			String host = (String) msg.data;
			// Only a non-empty IP address replaces the gateway URL; otherwise url stays null, but
			// the log line and the event are still recorded.
			if (!TextUtils.isEmpty(host) && UrlUtil.isIpAddress(host)) {
				GlobalConstant.gatewayUrl = "http://" + host + "/gateway.do";
				url = UrlUtil.getServerUrl(GlobalConstant.gatewayUrl, null, true);
			}
			LogUtils.info("getServerUrl后地址:" + url);
			LogAgent.recordEvent(GlobalConstant.LOG_CATEGORY,
					"doSetDnsIP", host,
					GlobalContext.getInstance().getLogContext());
			break;
		}
	}
	
	private Object wrapResponse(Object msg_d, int opSequence)
			throws IOException, NetErrorException {

		Object[] params = (Object[]) msg_d;
		Object response = null;

		// Null data, or an array with fewer than three elements, yields a null response.
		if (params != null && params.length > 2) {
			byte[] source = (byte[]) params[0];
			String contentType = params[1] == null ? null : (String) params[1];
			String cacheKey = (String) params[2];
			List policy = null;

			if (params.length > 3) {
				policy = (List) params[3];
			}

			response = ResponseWrapperFactory.getWrapper(cacheKey).wrap(source,
					contentType, cacheKey, policy, opSequence);
		}

		return response;
	}

}
