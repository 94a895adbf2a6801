package com.dianping.util;

import java.security.MessageDigest;

public class StringUtil {

	/** The lower-case hex MD5 of the UTF-8 bytes. */
	public static String MD5Encode(String s) {
		try {
			return byteArrayToHexString(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String byteArrayToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 0xF, 16)).append(Character.forDigit(x & 0xF, 16));
		}
		return sb.toString();
	}

	/** True when no character is a letter or a digit (so also for ""). */
	public static boolean isAllPunctuation(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (Character.isLetterOrDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
