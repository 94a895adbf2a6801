/*
 * Specializes the generic request handler to MApiRequest and MApiResponse type arguments.
 */
package com.dianping.dataservice.mapi;

import com.dianping.dataservice.RequestHandler;

public interface MApiRequestHandler extends RequestHandler<MApiRequest, MApiResponse> {
}
