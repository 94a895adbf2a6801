package com.dianping.dataservice.mapi;

/**
 * How a GET answer is cached. Every type but DISABLED stores each good answer, and gives the stored
 * one when no answer arrives. A stored answer younger than {@link #maxAge} is given without asking
 * the server: NORMAL for five minutes, PERSISTENT for a day; CRITICAL always asks first.
 */
public enum CacheType {
	DISABLED(0), NORMAL(5 * 60 * 1000L), CRITICAL(0), PERSISTENT(24 * 60 * 60 * 1000L);

	public final long maxAge;

	CacheType(long maxAge) {
		this.maxAge = maxAge;
	}
}
