package com.dianping.t.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionUtils {

	/** Splits s on the regular expression sep; null or "" gives no items. */
	public static String[] str2Array(String s, String sep) {
		return s == null || s.length() == 0 ? new String[0] : s.split(sep);
	}

	public static ArrayList<String> str2ArrayList(String s, String sep) {
		return new ArrayList<String>(Arrays.asList(str2Array(s, sep)));
	}

	/** Joins the items with sep: ["1","2"] and "," give "1,2". */
	public static String list2Str(List<String> list, String sep) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String s : list) {
			sb.append(first ? "" : sep).append(s);
			first = false;
		}
		return sb.toString();
	}
}
