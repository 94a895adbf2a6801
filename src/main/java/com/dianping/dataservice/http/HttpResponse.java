package com.dianping.dataservice.http;

import com.dianping.dataservice.Response;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * An HTTP answer; {@link #result()} is the body as a byte[].
 */
public interface HttpResponse extends Response {
	/** The HTTP status, or 0 when no answer arrived. */
	int statusCode();

	List<NameValuePair> headers();
}
