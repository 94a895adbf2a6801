package com.dianping.dataservice;

/**
 * Receives the progress and the end of a request, on the main thread.
 */
public interface RequestHandler<Req, Resp> {
	void onRequestStart(Req req);

	void onRequestProgress(Req req, int count, int total);

	void onRequestFinish(Req req, Resp resp);

	void onRequestFailed(Req req, Resp resp);
}
