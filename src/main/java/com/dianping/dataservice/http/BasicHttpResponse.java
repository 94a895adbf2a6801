/*
 * Holds an HTTP answer's status, headers, result and error exactly as given. A null header list
 * becomes an empty immutable list, so headers() and header() never have to deal with null.
 */
package com.dianping.dataservice.http;

import org.apache.http.NameValuePair;

import java.util.Collections;
import java.util.List;

public class BasicHttpResponse implements HttpResponse {
	private final int statusCode;
	private final List<NameValuePair> headers;
	private final Object result;
	private final Object error;

	public BasicHttpResponse(int statusCode, List<NameValuePair> headers, Object result, Object error) {
		this.statusCode = statusCode;
		this.headers = headers == null ? Collections.<NameValuePair>emptyList() : headers;
		this.result = result;
		this.error = error;
	}

	@Override
	public int statusCode() {
		return statusCode;
	}

	@Override
	public List<NameValuePair> headers() {
		return headers;
	}

	/** The first value of the named header, or null. */
	public String header(String name) {
		// Matches names case-insensitively in list order, so a repeated header yields its first
		// value; name must not be null.
		for (NameValuePair h : headers) {
			if (name.equalsIgnoreCase(h.getName()))
				return h.getValue();
		}
		return null;
	}

	@Override
	public Object result() {
		return result;
	}

	@Override
	public Object error() {
		return error;
	}
}
