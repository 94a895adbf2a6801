package com.dianping.dataservice.mapi.impl;

/**
 * Told, on the main thread, when the server answers that the user's token is dismissed (HTTP 401).
 */
public interface DismissTokenListener {
	void onDismissToken();
}
