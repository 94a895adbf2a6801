/*
 * Specializes the generic request handler to HttpRequest and HttpResponse type arguments.
 */
package com.dianping.dataservice.http;

import com.dianping.dataservice.RequestHandler;

public interface HttpRequestHandler extends RequestHandler<HttpRequest, HttpResponse> {
}
