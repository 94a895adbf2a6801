package com.dianping.dataservice;

/**
 * A request that a data service runs; it is identified by its URL.
 */
public interface Request {
	String url();
}
