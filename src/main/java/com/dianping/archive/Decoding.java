/*
 * Implemented by types that read their own members from an Unarchiver.
 */
package com.dianping.archive;

public interface Decoding {

	void decode(Unarchiver decoder) throws ArchiveException;
}
