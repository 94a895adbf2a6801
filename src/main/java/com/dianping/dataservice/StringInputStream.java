package com.dianping.dataservice;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

/**
 * A request body holding a string in the given charset.
 */
public class StringInputStream extends ByteArrayInputStream {
	public StringInputStream(String s, String charset) {
		super(s.getBytes(Charset.forName(charset)));
	}
}
