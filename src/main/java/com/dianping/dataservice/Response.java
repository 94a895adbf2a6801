package com.dianping.dataservice;

/**
 * The answer to a {@link Request}: the result, or the error that kept it from arriving.
 */
public interface Response {
	Object result();

	/** null when the request succeeded. */
	Object error();
}
