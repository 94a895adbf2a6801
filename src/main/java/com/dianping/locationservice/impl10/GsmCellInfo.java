/*
 * Immutable record of one GSM cell (country, network, area, cell id and asu signal reading) that
 * renders as a JSON cell-tower object with its signal converted to dBm, or as a compact string.
 * Equality and hashing ignore the signal, so lists can detect the same cell seen twice.
 */
package com.dianping.locationservice.impl10;

import org.json.JSONObject;

public class GsmCellInfo {
	public final int mcc, mnc, lac, cid, asu;

	public GsmCellInfo(int mcc, int mnc, int lac, int cid, int asu) {
		this.mcc = mcc;
		this.mnc = mnc;
		this.lac = lac;
		this.cid = cid;
		this.asu = asu;
	}

	public int dBm() {
		return CellInfoManager.dBm(this.asu);
	}

	public JSONObject getGoogleLoc() {
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("cell_id", this.cid);
			obj.put("location_area_code", this.lac);
			obj.put("mobile_country_code", this.mcc);
			obj.put("mobile_network_code", this.mnc);
			obj.put("signal_strength", dBm());
			obj.put("age", 0);
		} catch (Exception e) {
			obj = new JSONObject();
		}
		return obj;
	}

	public String getInfoString() {
		final StringBuilder sb = new StringBuilder();
		// The format is mcc,mnc:cid,lac,asu, for example 460,0:12345,6789,20.
		sb.append(this.mcc).append(',').append(this.mnc).append(':').append(this.cid).append(',').append(this.lac).append(',').append(this.asu);
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		boolean b = o == this;
		if (!b && o instanceof GsmCellInfo) {
			GsmCellInfo ci = (GsmCellInfo) o;
			// asu is left out so that merge can replace a weaker reading of the same cell.
			b = ci.mcc == this.mcc && ci.mnc == this.mnc && ci.lac == this.lac && ci.cid == this.cid;
		}
		return b;
	}

	@Override
	public int hashCode() {
		return (this.mcc << 28) ^ (this.mnc << 24) ^ (this.lac << 12) ^ this.cid << 12;
	}

	@Override
	public String toString() {
		return getInfoString();
	}
}
