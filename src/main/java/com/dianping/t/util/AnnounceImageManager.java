package com.dianping.t.util;

import android.content.Context;

import com.dianping.util.StringUtil;

import java.io.File;

/**
 * Manages a "prefetchImage" folder under the cache directory and reports whether a URL has a file
 * there, named by the MD5 hash of the URL. Nothing in this class writes files.
 */
public class AnnounceImageManager {
	
	private static AnnounceImageManager instance;
	protected Context context;
	
	protected File folder;
	
	public static synchronized AnnounceImageManager instance(Context context) {
		if (instance == null) {
			instance = new AnnounceImageManager(context);
		}
		return instance;
	}
	

	/**
	 * Removes a plain file at the folder path so that the directory can be created.
	 */
	private AnnounceImageManager(Context context) {
		
		this.context = context.getApplicationContext();
		folder = new File(context.getCacheDir(), "prefetchImage");
		if (folder.isFile()) {
			folder.delete();
		}
		if (!folder.exists()) {
			folder.mkdir();
		}
	}
	public boolean containsKey(String url) {
		if (!folder.isDirectory()) {
			return false;
		}
		File f = new File(folder, StringUtil.MD5Encode(url));
		return f.exists();
	}
}
