package com.dianping.dataservice.mapi;

import com.dianping.dataservice.http.HttpResponse;
import com.dianping.model.SimpleMsg;

/**
 * An API answer: {@link #result()} is the archive's value (a DPObject, DPObject[] …) and
 * {@link #rawData()} its bytes. A failed answer carries the message to show.
 */
public interface MApiResponse extends HttpResponse {
	byte[] rawData();

	/** The server's error message, or one for a failed connection; null when the request succeeded. */
	SimpleMsg message();
}
