/*
 * List of access-point readings that exports as a JSON array, or as entries joined by '|'.
 */
package com.dianping.locationservice.impl10;

import java.util.ArrayList;

import org.json.JSONArray;

public class WifiInfoList extends ArrayList<WifiInfo> {
	private static final long serialVersionUID = 1L;

	public WifiInfoList() {
		super();
	}

	public WifiInfoList(int capacity) {
		super(capacity);
	}

	public JSONArray getGoogleLoc() {
		final JSONArray arr = new JSONArray();
		for (WifiInfo wi : this) {
			arr.put(wi.getGoogleLoc());
		}
		return arr;
	}

	public String getInfoString() {
		final String r;
		// An empty list yields an empty string, and two entries give for example
		// a,mac1,-40|b,mac2,-70.
		if (size() == 1) {
			r = get(0).getInfoString();
		} else {
			final StringBuilder sb = new StringBuilder();
			for (WifiInfo wi : this) {
				if (sb.length() != 0) {
					sb.append('|');
				}
				sb.append(wi.getInfoString());
			}
			r = sb.toString();
		}
		return r;
	}

	@Override
	public String toString() {
		return getInfoString();
	}
}
