package com.dianping.dataservice.http;

import com.dianping.dataservice.Request;

import org.apache.http.NameValuePair;

import java.io.InputStream;
import java.util.List;

/**
 * An HTTP request: method, optional body and extra headers.
 */
public interface HttpRequest extends Request {
	String method();

	InputStream input();

	/** The extra request headers; callers may add to it. */
	List<NameValuePair> headers();
}
