/*
 * A message arrives either from the server or from the app. From the server, DECODER builds an
 * empty message for protocol code 37021 and decode fills it from tagged members. The app builds
 * one directly with all four values.
 */
package com.dianping.model;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.Decoding;
import com.dianping.archive.DecodingFactory;
import com.dianping.archive.Unarchiver;

/**
 * A message for the user (class "SimpleMsg"): the server's error answers, or one the app makes.
 * flag tells the callers which case it is.
 */
public class SimpleMsg implements Decoding {

	public static final DecodingFactory<SimpleMsg> DECODER = new DecodingFactory<SimpleMsg>() {

		@Override
		public SimpleMsg[] createArray(int size) {
			return new SimpleMsg[size];
		}

		@Override
		public SimpleMsg createInstance(int protocolCode) {
			// Fields start as null and 0, so members the archive leaves out read as a null title
			// or content, or a 0 icon or flag.
			return protocolCode == 37021 ? new SimpleMsg(null, null, 0, 0) : null;
		}
	};

	private String title;
	private String content;
	private int icon;
	private int flag;

	public SimpleMsg(String title, String content, int icon, int flag) {
		this.title = title;
		this.content = content;
		this.icon = icon;
		this.flag = flag;
	}

	public String title() {
		return title;
	}

	public String content() {
		return content;
	}

	public int flag() {
		return flag;
	}

	@Override
	public String toString() {
		// A null part prints as "null".
		return title + ": " + content;
	}

	@Override
	public void decode(Unarchiver decoder) throws ArchiveException {
		// Reading stops at a hash of 0 or less. Unknown members are skipped whole, so each loop
		// pass starts on the next member's hash.
		for (int member; (member = decoder.readMemberHash16()) > 0;) {
			switch (member) {
			case 14057: // Title
				title = decoder.readString();
				break;
			case 22454: // Content
				content = decoder.readString();
				break;
			case 45243: // Icon
				icon = decoder.readInt();
				break;
			case 29613: // Flag
				flag = decoder.readInt();
				break;
			default:
				decoder.skipAnyObject();
			}
		}
	}
}
