package com.dianping.util.device;

/** A mobile cell: type (0 GSM), country and network codes, cell id, area code and signal. */
public class CellModel {

	public final int type, mcc, mnc, cid, lac, asu;

	public CellModel(int type, int mcc, int mnc, int cid, int lac, int asu) {
		this.type = type;
		this.mcc = mcc;
		this.mnc = mnc;
		this.cid = cid;
		this.lac = lac;
		this.asu = asu;
	}
}
