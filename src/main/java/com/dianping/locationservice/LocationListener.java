/*
 * Callback that a LocationService calls, passing itself as sender, when its location changes.
 */
package com.dianping.locationservice;

public interface LocationListener {
	void onLocationChanged(LocationService sender);
}
