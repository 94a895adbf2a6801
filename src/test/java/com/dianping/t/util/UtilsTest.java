/*
 * Pins Utils' formatting helpers to examples: prices with trailing zeros dropped and at most two
 * decimals, codes split into groups of four, time left counted from now, and result lists judged
 * by their array.
 */
package com.dianping.t.util;

import static org.junit.Assert.*;

import com.dianping.archive.DPObject;

import org.junit.Test;

import java.util.Date;

public class UtilsTest {

	@Test
	public void formatPriceDropsTrailingZeros() {
		assertEquals("12", Utils.formatPrice(12.0));
		assertEquals("9.5", Utils.formatPrice(9.50));
		assertEquals("3.46", Utils.formatPrice(3.456));
	}

	@Test
	public void formateCodeGroupsByFour() {
		assertEquals("1234 5678 9", Utils.formateCode("123456789"));
		assertEquals("1234", Utils.formateCode("1234"));
	}

	@Test
	public void format2RemainTimeCountsDownAndEmptiesWhenOver() {
		long now = System.currentTimeMillis(), minute = 60000;
		// These use half-minute offsets. 2 days 3 hours and 30 s reads as 剩余2天3小时, with no
		// minutes. 89.5 minutes left reads as 剩余1小时30分钟.
		assertEquals("剩余2天3小时", Utils.format2RemainTime(new Date(now + (2 * 24 * 60 + 3 * 60) * minute + 30000)));
		assertEquals("剩余1小时30分钟", Utils.format2RemainTime(new Date(now + 90 * minute - 30000)));
		assertEquals("", Utils.format2RemainTime(new Date(now - minute)));
	}

	@Test
	public void isResultListEmptyLooksAtTheList() {
		DPObject empty = new DPObject("ResultList").edit().putArray("List", new DPObject[0]).generate();
		DPObject one = new DPObject("ResultList").edit().putArray("List", new DPObject[] { new DPObject() }).generate();
		assertTrue(Utils.isResultListEmpty(null));
		assertTrue(Utils.isResultListEmpty(empty));
		assertFalse(Utils.isResultListEmpty(one));
		// The second argument names the array field to look at instead of List. This object has no
		// CouponList, so it counts as empty.
		assertTrue(Utils.isResultListEmpty(one, "CouponList"));
	}
}
