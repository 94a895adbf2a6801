/*
 * Runs API requests. A fresh cached answer is returned for GETs whose cache type has a maxAge.
 * Otherwise the dpid and form content-type headers are added and HttpService.exchange is called on
 * the switched URL. When no connection is made, a stored answer serves as the fallback. A new dpid
 * is saved in the "mapi" preferences, and the token listener is posted on a 401. Bodies are
 * decoded with Unarchiver, and good answers are cached.
 */
package com.dianping.dataservice.mapi.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.archive.Unarchiver;
import com.dianping.dataservice.DataService;
import com.dianping.dataservice.cache.CacheService;
import com.dianping.dataservice.http.BasicHttpResponse;
import com.dianping.dataservice.http.HttpService;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.dataservice.mapi.MApiFormInputStream;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.model.SimpleMsg;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The API service. A 2xx answer's body is one archive value, the result. Any other status fails,
 * with the SimpleMsg object of its body as message; 401 also means the token is dismissed. The
 * server hands out the device id (dpid) in the "pragma-dpid" header, and it goes with every request.
 */
public class DefaultMApiService extends DataService<MApiRequest, MApiResponse> implements MApiService {
	/**
	 * The header name; header() reads it case-insensitively.
	 */
	static final String DPID = "pragma-dpid";

	private final MApiDebugAgent debugAgent;
	private final CacheService cache;
	private final SharedPreferences prefs;
	/**
	 * Volatile because it may be set on one thread and read on the worker threads that run
	 * execSync.
	 */
	private volatile DismissTokenListener dismissTokenListener;

	public DefaultMApiService(Context context, MApiDebugAgent debugAgent) {
		this.debugAgent = debugAgent;
		this.cache = new CacheService(new File(context.getCacheDir(), "mapi"));
		this.prefs = context.getSharedPreferences("mapi", Context.MODE_PRIVATE);
	}

	/** The cache behind the cache types. */
	public CacheService cache() {
		return cache;
	}

	public void setDismissTokenListener(DismissTokenListener listener) {
		dismissTokenListener = listener;
	}

	/** The device id the server gave, or null before its first answer. */
	public String getDpid() {
		return prefs.getString("dpid", null);
	}

	@Override
	public MApiResponse execSync(MApiRequest req) {
		// Non-GET requests are never cached. A NORMAL GET first checks for an answer under five
		// minutes old. A CRITICAL GET, with maxAge 0, goes straight to the network, yet its
		// answers are still stored and used as a fallback.
		CacheType type = "GET".equals(req.method()) ? req.defaultCacheType() : CacheType.DISABLED;
		if (type.maxAge > 0) {
			byte[] fresh = cache.get(req.url(), type.maxAge);
			if (fresh != null)
				return answer(200, null, fresh);
		}
		// Copies the list so that adding the dpid and content type leaves the request's own list
		// unchanged, even when it is run again.
		List<NameValuePair> headers = new ArrayList<NameValuePair>(req.headers());
		String dpid = getDpid();
		if (dpid != null)
			headers.add(new BasicNameValuePair(DPID, dpid));
		if (req.input() instanceof MApiFormInputStream)
			headers.add(new BasicNameValuePair("Content-Type", MApiFormInputStream.CONTENT_TYPE));
		BasicHttpResponse http = HttpService.exchange(debugAgent.switchUrl(req.url()), req.method(), req.input(), headers);
		// Status 0 means exchange got no HTTP answer. In that case a stored answer of any age is
		// returned, unless the type is DISABLED.
		if (http.statusCode() == 0) {
			byte[] stored = type == CacheType.DISABLED ? null : cache.get(req.url(), Long.MAX_VALUE);
			if (stored != null)
				return answer(200, null, stored);
			SimpleMsg msg = new SimpleMsg("错误", "网络连接失败，请稍后再试", 0, 0);
			return new Answer(0, null, null, null, msg, http.error());
		}
		// Writes only when the value changed, which avoids a commit on every answer.
		String newDpid = http.header(DPID);
		if (newDpid != null && !newDpid.equals(dpid))
			prefs.edit().putString("dpid", newDpid).commit();
		// Read once into a local so the posted runnable calls the same listener that was checked
		// for null.
		final DismissTokenListener listener = dismissTokenListener;
		if (http.statusCode() == 401 && listener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onDismissToken();
				}
			});
		}
		// Non-2xx bodies are decoded too, so their SimpleMsg can become the message.
		MApiResponse resp = answer(http.statusCode(), http.headers(), (byte[]) http.result());
		// Only answers without an error are stored, as raw bytes; a later cache hit decodes them
		// again through answer().
		if (resp.error() == null && type != CacheType.DISABLED)
			cache.put(req.url(), resp.rawData());
		return resp;
	}

	private static MApiResponse answer(int status, List<NameValuePair> headers, byte[] raw) {
		Object result = null;
		// A 2xx body that fails to decode falls through and is returned as a failure.
		boolean decoded = true;
		try {
			result = new Unarchiver(raw).readValue();
		} catch (Exception e) {
			decoded = false;
		}
		if (decoded && status / 100 == 2)
			return new Answer(status, headers, raw, result, null, null);
		SimpleMsg msg = null;
		// Uses the server's SimpleMsg when the decoded value is one. Otherwise it builds a fixed
		// message with the status, so a 500 status ends in "(500)".
		if (result instanceof DPObject && ((DPObject) result).isClass("SimpleMsg")) {
			try {
				msg = ((DPObject) result).decodeToObject(SimpleMsg.DECODER);
			} catch (ArchiveException e) {
			}
		}
		if (msg == null)
			msg = new SimpleMsg("错误", "服务暂时不可用 (" + status + ")", 0, 0);
		// The message doubles as the error, so a non-null error() marks the failure for
		// DataService.
		return new Answer(status, headers, raw, result, msg, msg);
	}

	/**
	 * Adds the raw archive bytes and the message to a plain HTTP answer.
	 */
	private static class Answer extends BasicHttpResponse implements MApiResponse {
		private final byte[] raw;
		private final SimpleMsg message;

		Answer(int status, List<NameValuePair> headers, byte[] raw, Object result, SimpleMsg message, Object error) {
			super(status, headers, result, error);
			this.raw = raw;
			this.message = message;
		}

		@Override
		public byte[] rawData() {
			return raw;
		}

		@Override
		public SimpleMsg message() {
			return message;
		}
	}
}
