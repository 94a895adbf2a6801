/*
 * Runs API requests either asynchronously, reporting to a handler, or synchronously, and can abort
 * a running one.
 */
package com.dianping.dataservice.mapi;

import com.dianping.dataservice.RequestHandler;

public interface MApiService {
	void exec(MApiRequest req, RequestHandler<MApiRequest, MApiResponse> handler);

	MApiResponse execSync(MApiRequest req);

	void abort(MApiRequest req, RequestHandler<MApiRequest, MApiResponse> handler, boolean mayInterrupt);
}
