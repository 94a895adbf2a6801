/*
 * Encodes name/value pairs into a UTF-8 form body that can be read as a byte stream. Both
 * constructors go through the same encoding.
 */
package com.dianping.dataservice.mapi;

import org.apache.http.NameValuePair;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * A form body (application/x-www-form-urlencoded, UTF-8); a null value is sent empty.
 */
public class MApiFormInputStream extends ByteArrayInputStream {
	public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

	/**
	 * The arguments alternate names and values, and an unpaired trailing name is dropped. For
	 * example, ("a", "1", "b", null) gives "a=1&b=".
	 */
	public MApiFormInputStream(String... keyValues) {
		super(encode(keyValues));
	}

	public MApiFormInputStream(List<NameValuePair> form) {
		super(encode(toArray(form)));
	}

	private static String[] toArray(List<NameValuePair> form) {
		// Two slots per pair: the name at an even index and its value right after it.
		String[] kv = new String[form.size() * 2];
		for (int i = 0; i < form.size(); i++) {
			kv[2 * i] = form.get(i).getName();
			kv[2 * i + 1] = form.get(i).getValue();
		}
		return kv;
	}

	private static byte[] encode(String[] kv) {
		StringBuilder sb = new StringBuilder();
		try {
			for (int i = 0; i + 1 < kv.length; i += 2) {
				if (sb.length() > 0)
					sb.append('&');
				// URLEncoder turns spaces into '+', and names are encoded the same way as values.
				sb.append(URLEncoder.encode(kv[i], "UTF-8")).append('=');
				if (kv[i + 1] != null)
					sb.append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
			return sb.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8.
			throw new IllegalStateException(e);
		}
	}
}
