/*
 * Stores and loads serialized DPObject data as files in the app's private file storage, using the
 * caller's name as the file name. Reads run either on the caller's thread or on a new thread, with
 * the result posted to the main thread. Writes always run on a new thread. A file that fails to
 * open, read or decode is deleted, so later reads of that name return null until it is written
 * again.
 */
package com.dianping.t.ui.business;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dianping.archive.DPObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DPObjectCacheHelper {
	
	private static DPObjectCacheHelper instance;
	
	/**
	 * Creates the shared instance on the first call that passes a non-null context. If no instance
	 * exists yet and context is null, this returns null.
	 */
	public static DPObjectCacheHelper getInstance(Context context){
		if(instance == null && context != null)
			instance = new DPObjectCacheHelper(context);
		return instance;
	}
	
	private Context mContext;
	private DPObjectCacheHelper(Context context){
		mContext = context;
		// The handler is bound to the main looper, so callbacks posted from worker threads run on
		// the main thread.
		handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Synchronous read on the caller's thread: it reads the whole file and decodes it as a
	 * DPObject. A missing, unreadable or undecodable file returns null, and the file is deleted.
	 */
	public DPObject getCache(String name){
		File cache = mContext.getFileStreamPath(name);
		FileInputStream fis = null;
		DPObject obj = null;
		try {
			fis = new FileInputStream(cache);
			byte[] bytes = new byte[fis.available()];
			fis.read(bytes);
			obj = new DPObject(bytes, 0, bytes.length);
			fis.close();
		} catch (Exception e) {
			cache.delete();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}
		}
		if(obj == null){
			cache.delete();
		}
		return obj;
	}
	
	private Handler handler;
	
	public interface OnRestoreCacheListener{
		public void onRestore(DPObject object);
	}
	
	/**
	 * Same read as above, but on a new thread. The callback, if one is given, receives the result
	 * (possibly null) on the main thread.
	 */
	public void getCache(final String name,final OnRestoreCacheListener callback){
		Thread thread = new Thread(){
			@Override
			public void run() {
				// Each call keeps its own file reference, so overlapping calls do not overwrite
				// each other's.
				File cache = mContext.getFileStreamPath(name);
				FileInputStream fis = null;
				DPObject obj = null;
				try {
					fis = new FileInputStream(cache);
					byte[] bytes = new byte[fis.available()];
					fis.read(bytes);
					obj = new DPObject(bytes, 0, bytes.length);
					fis.close();
				} catch (Exception e) {
					cache.delete();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (Exception e) {
						}
					}
				}
				if(obj == null){
					cache.delete();
				}
				
				if(callback != null){
					// Copied into a final local so that the anonymous Runnable can capture it.
					final DPObject object = obj;
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							callback.onRestore(object);
						}
					});
				}
			}
		};
		thread.start();
	}
	
	/**
	 * Replaces the named file's contents on a new thread. Null or empty bytes delete the entry
	 * instead, and a failed write deletes the partial file. No completion callback is given.
	 */
	public void writeCache(final byte[] bt,final String name){
		Thread thread = new Thread(){
			@Override
			public void run() {
				File cache = mContext.getFileStreamPath(name);
				if (bt != null && bt.length != 0) {
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(cache);
						fos.write(bt);
						fos.close();
					} catch (Exception e) {
						cache.delete();
					} finally {
						if(fos != null){
							try {
								fos.close();
							} catch (Exception e) {
							}
						}
					}
				} else {
					cache.delete();
				}
			}
		};
		thread.start();
	}
	
	/**
	 * object must be non-null, because toByteArray is called on it directly.
	 */
	public void writeCache(final DPObject object, final String name){
		writeCache(object.toByteArray(), name);
	}
}
