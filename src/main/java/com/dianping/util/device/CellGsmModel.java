package com.dianping.util.device;

public class CellGsmModel extends CellModel {

  /**
   * Passes cell type 0, the GSM type, before the identifiers.
   */
  public CellGsmModel(int mcc, int mnc, int cid, int lac, int asu) {
    // cell type 0 is GSM
    super(0, mcc, mnc, cid, lac, asu);
  }
}
