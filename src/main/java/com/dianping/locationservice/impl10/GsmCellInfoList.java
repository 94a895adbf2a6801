/*
 * List of GSM cells that can merge in another list without duplicating cells. It exports itself as
 * a JSON array, or as one compact string keyed by the first cell's country and network codes.
 */
package com.dianping.locationservice.impl10;

import java.util.ArrayList;

import org.json.JSONArray;

public class GsmCellInfoList extends ArrayList<GsmCellInfo> {
	private static final long	serialVersionUID	= 1L;

	public GsmCellInfoList() {
		super();
	}

	public GsmCellInfoList(int capacity) {
		super(capacity);
	}

	public void merge(GsmCellInfoList link) {
		for (GsmCellInfo oci : link) {
			boolean hasEquals = false;
			for (int i = 0, n = size(); i < n; i++) {
				final GsmCellInfo tci = get(i);
				if (tci.equals(oci)) {
					// The existing entry is replaced only when the new reading lies within 0..31
					// and beats the stored asu; otherwise the existing cell stays.
					if (oci.asu >= 0 && oci.asu <= 31 && oci.asu > tci.asu) {
						set(i, oci);
					}
					hasEquals = true;
					break;
				}
			}
			if (!hasEquals) {
				add(oci);
			}
		}
	}

	public JSONArray getGoogleLoc() {
		final JSONArray arr = new JSONArray();
		for (GsmCellInfo ci : this) {
			arr.put(ci.getGoogleLoc());
		}
		return arr;
	}

	public String getInfoString() {
		final String r;
		if (size() == 0) {
			r = "";
		} else {
			GsmCellInfo c0 = get(0);
			if (size() == 1) {
				r = c0.getInfoString();
			} else {
				final StringBuilder sb = new StringBuilder();
				for (GsmCellInfo ci : this) {
					if (sb.length() == 0) {
						sb.append(c0.getInfoString());
					} else {
						// Later cells with a different mcc or mnc are dropped. Matching cells
						// append |cid,lac,asu, giving for example 460,0:11,22,20|33,22,15.
						if (ci.mcc == c0.mcc && ci.mnc == c0.mnc) {
							sb.append('|');
							sb.append(ci.cid).append(',');
							sb.append(ci.lac).append(',');
							sb.append(ci.asu);
						}
					}
				}
				r = sb.toString();
			}
		}
		return r;
	}

	@Override
	public String toString() {
		return getInfoString();
	}
}
