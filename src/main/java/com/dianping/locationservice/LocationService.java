/*
 * Contract for a location source that callers start, stop or refresh. They can ask it for status,
 * the located DPObject, real and offset coordinates, address and city, and register listeners for
 * changes.
 */
package com.dianping.locationservice;

import com.dianping.archive.DPObject;
import com.dianping.model.GPSCoordinate;

/**
 * The "location" service. status(): 0 idle, 1 locating, 2 located, -1 failed.
 */
public interface LocationService {
	int status();

	boolean hasLocation();

	DPObject location();

	GPSCoordinate realCoordinate();

	GPSCoordinate offsetCoordinate();

	String address();

	DPObject city();

	boolean start();

	void stop();

	boolean refresh();

	void selectCoordinate(int which, GPSCoordinate coord);

	void addListener(LocationListener l);

	void removeListener(LocationListener l);
}
