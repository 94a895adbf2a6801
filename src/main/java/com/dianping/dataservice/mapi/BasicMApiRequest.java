package com.dianping.dataservice.mapi;

import com.dianping.dataservice.http.BasicHttpRequest;

import org.apache.http.NameValuePair;

import java.io.InputStream;
import java.util.List;

public class BasicMApiRequest extends BasicHttpRequest implements MApiRequest {
	private final CacheType cacheType;

	/** {@code disableStatistics}: no per-request statistics are kept here, so it changes nothing. */
	public BasicMApiRequest(String url, String method, InputStream input, CacheType cacheType,
			boolean disableStatistics, List<NameValuePair> headers) {
		super(url, method, input, headers);
		this.cacheType = cacheType == null ? CacheType.DISABLED : cacheType;
	}

	public static BasicMApiRequest mapiGet(String url, CacheType cacheType) {
		return new BasicMApiRequest(url, "GET", null, cacheType, false, null);
	}

	/** A form POST of the given name, value pairs; it is never cached. */
	public static BasicMApiRequest mapiPost(String url, String... keyValues) {
		return new BasicMApiRequest(url, "POST", new MApiFormInputStream(keyValues), CacheType.DISABLED, false, null);
	}

	@Override
	public CacheType defaultCacheType() {
		return cacheType;
	}
}
