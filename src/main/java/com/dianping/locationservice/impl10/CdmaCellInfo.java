/*
 * Immutable snapshot of one CDMA base station that renders itself as a JSON cell-tower object or
 * as a compact comma-separated string; equality and hashing use only the country code and the
 * system, network and base-station ids, ignoring mnc and coordinates.
 */
package com.dianping.locationservice.impl10;

import org.json.JSONObject;

public class CdmaCellInfo {
	public final int	mcc, mnc, bid, sid, nid, rawLat, rawLng;
	/**
	 * Arguments come in the order mcc, mnc, sid, nid, bid, lat, lng, which differs from the field
	 * declaration order, so callers must match this signature.
	 */
	public CdmaCellInfo(int mcc,int mnc,int sid,int nid,int bid,int lat,int lng){
		this.mcc = mcc;
		this.mnc = mnc;
		this.sid = sid;
		this.nid=nid;
		this.bid = bid;
		this.rawLat=lat;
		this.rawLng=lng;
	}

	public JSONObject getGoogleLoc() {
		JSONObject obj;
		try {
			obj = new JSONObject();
			obj.put("cell_id", this.bid);
			obj.put("location_area_code", this.nid);
			obj.put("mobile_country_code", this.mcc);
			obj.put("mobile_network_code", this.sid);
			obj.put("age", 0);
		} catch (Exception e) {
			obj = new JSONObject();
		}
		return obj;
	}

	public String getInfoString() {
		final StringBuilder sb = new StringBuilder();
		// The format is mcc,sid:bid,nid,rawLat,rawLng, for example 460,13824:4321,9,lat,lng.
		sb.append(this.mcc).append(',').append(this.sid).append(':').
				append(this.bid).append(',').append(this.nid).append(',').append(this.rawLat).append(',').append(this.rawLng);
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		boolean r = o==this;
		if(!r && o instanceof CdmaCellInfo){
			CdmaCellInfo ci=(CdmaCellInfo)o;
			r=ci.mcc == this.mcc && ci.sid == this.sid && ci.bid == this.bid && ci.nid == this.nid;
		}
		return r;
	}

	@Override
	public int hashCode() {
		return (this.mcc<<28) ^ (this.sid << 24) ^ (this.bid << 12) ^ (this.nid << 12);
	}

	@Override
	public String toString() {
		return getInfoString();
	}
}
