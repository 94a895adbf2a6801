package com.dianping.t.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alipay.android.appDemo4.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64Utils {

	/**
	 * Compresses the bitmap at full quality in the given format and returns
	 * it as a Base64 string, or null if encoding fails.
	 */
	public static String getBitmapStrBase64(Bitmap bitmap, Bitmap.CompressFormat format) {
		String bitmapBase64Str = null;
		ByteArrayOutputStream bos = null;
		try {
			bos = new ByteArrayOutputStream();
			// Quality 100 gives the best output for lossy formats; PNG does not use this value.
			bitmap.compress(format, 100, bos);
			byte[] bitmapBytes = bos.toByteArray();
			bitmapBase64Str = Base64.encode(bitmapBytes);
		} catch (Exception e) {
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
			} catch (IOException e) {
			}
		}
		return bitmapBase64Str;

	}

	/**
	 * Decodes a Base64 string into a bitmap; returns null for a null string.
	 */
	public static Bitmap getBitmapFromBase64Str(String base64Str) {
		Bitmap bitmap = null;
		if (base64Str == null) {
			return bitmap;
		}

		// Malformed input is not caught here, so whatever Base64.decode or decodeByteArray does
		// with it reaches the caller.
		byte[] bitmapBytes = Base64.decode(base64Str);
		bitmap = BitmapFactory.decodeByteArray(bitmapBytes, 0,
				bitmapBytes.length);

		return bitmap;

	}

}
