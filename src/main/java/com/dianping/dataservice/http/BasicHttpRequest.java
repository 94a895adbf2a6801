/*
 * Holds an HTTP request's URL, method, optional body stream and extra headers. The header list is
 * either the one passed in or a new empty ArrayList, and headers() hands it out as is, so callers
 * can add to it.
 */
package com.dianping.dataservice.http;

import org.apache.http.NameValuePair;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class BasicHttpRequest implements HttpRequest {
	private final String url;
	private final String method;
	private final InputStream input;
	private final List<NameValuePair> headers;

	public BasicHttpRequest(String url, String method, InputStream input) {
		this(url, method, input, null);
	}

	public BasicHttpRequest(String url, String method, InputStream input, List<NameValuePair> headers) {
		this.url = url;
		this.method = method;
		this.input = input;
		// A mutable ArrayList rather than an immutable empty list, so that additions through
		// headers() work.
		this.headers = headers == null ? new ArrayList<NameValuePair>() : headers;
	}

	public static BasicHttpRequest httpGet(String url) {
		// A GET with no body and no extra headers.
		return new BasicHttpRequest(url, "GET", null);
	}

	@Override
	public String url() {
		return url;
	}

	@Override
	public String method() {
		return method;
	}

	@Override
	public InputStream input() {
		return input;
	}

	@Override
	public List<NameValuePair> headers() {
		return headers;
	}

	@Override
	public String toString() {
		return method + " " + url;
	}
}
