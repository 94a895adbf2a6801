package com.dianping.t.util;

public class DealTypeUtils {

	/**
	 * The pay server's product type for a deal type: deal type 2 (goods sent by post) pays as
	 * product 2, every other deal as a group-buy coupon, product 1. Member cards (5) are set by the
	 * callers.
	 */
	public static int getProductTypeByDealType(int dealType) {
		return dealType == 2 ? 2 : 1;
	}
}
