package com.dianping.dataservice.mapi;

import com.dianping.dataservice.http.HttpRequest;

/**
 * A request to the app's API, answered with an archive.
 */
public interface MApiRequest extends HttpRequest {
	CacheType defaultCacheType();
}
