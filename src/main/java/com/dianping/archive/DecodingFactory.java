package com.dianping.archive;

public interface DecodingFactory<T> {

	/** protocolCode is the hash16 of the archived object's class name. */
	T createInstance(int protocolCode);

	T[] createArray(int size);
}
