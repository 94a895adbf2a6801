/*
 * Stores byte arrays on disk, one file per URL under one directory, and treats the file's
 * modification time as when it was stored. Every public method synchronizes on the instance, so
 * its reads and writes do not interleave.
 */
package com.dianping.dataservice.cache;

import com.dianping.dataservice.Request;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Answers kept on disk by URL, one file each, aged by the file's time.
 */
public class CacheService {
	private final File dir;

	public CacheService(File dir) {
		this.dir = dir;
	}

	/**
	 * The name is the MD5 of the UTF-8 URL written as unsigned hex. Leading zero digits are
	 * dropped, so a name can be shorter than 32 characters. The same URL always maps to the same
	 * file.
	 */
	private File file(String url) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(Charset.forName("UTF-8")));
			return new File(dir, new BigInteger(1, md5).toString(16));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The stored answer for the URL if it is at most maxAge ms old, else null. */
	public synchronized byte[] get(String url, long maxAge) {
		File f = file(url);
		// Returns null for a missing file or one older than maxAge; a maxAge of Long.MAX_VALUE
		// accepts any age.
		if (!f.isFile() || System.currentTimeMillis() - f.lastModified() > maxAge)
			return null;
		byte[] data = new byte[(int) f.length()];
		try {
			FileInputStream in = new FileInputStream(f);
			try {
				int off = 0, n;
				// A single read may return fewer bytes, so this loops until the array is full or
				// the stream ends.
				while (off < data.length && (n = in.read(data, off, data.length - off)) > 0)
					off += n;
			} finally {
				in.close();
			}
			return data;
		} catch (IOException e) {
			return null;
		}
	}

	public synchronized void put(String url, byte[] data) {
		// The directory is created on demand. A failed write deletes the file so that get does not
		// later return a partial answer.
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file(url));
			try {
				out.write(data);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			file(url).delete();
		}
	}

	public synchronized void remove(Request req) {
		file(req.url()).delete();
	}

	public synchronized void clear() {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files)
				f.delete();
		}
	}
}
