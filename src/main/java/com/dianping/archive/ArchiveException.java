/*
 * Checked error that archive reading and decoding raise on bad data.
 */
package com.dianping.archive;

public class ArchiveException extends Exception {

	public ArchiveException(String message) {
		super(message);
	}
}
