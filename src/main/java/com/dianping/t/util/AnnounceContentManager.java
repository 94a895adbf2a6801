/*
 * Caches HTTP response bodies as files in a "prefetch" folder under the app cache directory,
 * naming each file by the MD5 hash of its URL. get serves a URL from its file when one exists, and
 * otherwise requests it through the app's HttpService with this object as handler. Either way, the
 * result reaches the registered OnRequestEndListener. Each new response clears the folder before
 * it is written, so at most one response is kept.
 */
package com.dianping.t.util;

import android.content.Context;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.http.BasicHttpRequest;
import com.dianping.dataservice.http.HttpRequest;
import com.dianping.dataservice.http.HttpRequestHandler;
import com.dianping.dataservice.http.HttpResponse;
import com.dianping.dataservice.http.HttpService;
import com.dianping.t.ui.activity.AnnounceActivity;
import com.dianping.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AnnounceContentManager implements HttpRequestHandler, AnnounceActivity.OnRequestEndListener {
	private static AnnounceContentManager instance;
	protected Context context;
	
	protected File folder;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized AnnounceContentManager instance(Context context) {
		if (instance == null) {
			instance = new AnnounceContentManager(context);
		}
		return instance;
	}

	/**
	 * A plain file at the folder path is removed so the directory can be made. If mkdir fails,
	 * folder is not a directory, and containsKey and get return early.
	 */
	private AnnounceContentManager(Context context) {
		this.context = context.getApplicationContext();
		folder = new File(context.getCacheDir(), "prefetch");
		if (folder.isFile()) {
			folder.delete();
		}
		if (!folder.exists()) {
			folder.mkdir();
		}
	}
	
	/**
	 * Called before every new write, which limits the cache to the latest response.
	 */
	private void clear() {
		if (folder.isDirectory()) {
			for (File f : folder.listFiles()) {
				f.delete();
			}
		}
	}

	protected String url;
	
	public boolean containsKey(String url) {
		if (!folder.isDirectory()) {
			return false;
		}
		File f = new File(folder, StringUtil.MD5Encode(url));
		return f.exists();
	}

	/**
	 * On a cache hit, the listener receives the bytes synchronously, before get returns. On a
	 * miss, it is called later from the HTTP callbacks. If the folder is missing, the listener is
	 * never called.
	 */
	public void get(String url) {
		// onRequestFinish names its cache file from the URL of the request it receives.
		this.url = url;
		if (!folder.isDirectory()) {
			return;
		}
		File f = new File(folder, StringUtil.MD5Encode(url));
		synchronized (this) {
			if (f.exists()) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(f);
					byte[] bytes = new byte[fis.available()];
					fis.read(bytes);
					fis.close();
					onRequestEnd(bytes);
				} catch (IOException e) {
					// An unreadable entry is deleted, and the listener receives null for this
					// request.
					f.delete();
					onRequestEnd(null);
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
						}
					}
				}
			}else{
				fetchTask(url);
			}
		}
	}
	
	/**
	 * A cached URL triggers nothing, not even a listener call.
	 */
	public void preFetch(String url) {
		if (!containsKey(url)) {
			get(url);
		}
	}
	
	private void fetchTask(String url){
		HttpService httpService = DPApplication.instance().httpService();
		HttpRequest request = BasicHttpRequest.httpGet(url);
		httpService.exec(request,this);
	}

	@Override
	public void onRequestStart(HttpRequest req) {

	}

	@Override
	public void onRequestProgress(HttpRequest req, int count, int total) {

	}

	@Override
	public void onRequestFinish(HttpRequest req, HttpResponse resp) {
		// Assumes the response result is a byte array.
		byte[] bytes = (byte[]) resp.result();
		// The key comes from the URL of req.
		File f = new File(folder, StringUtil.MD5Encode(req.url()));
		// A null body writes nothing and the listener receives null. If the write fails, the file
		// is deleted but the listener still receives the bytes.
		if (bytes != null) {
			clear();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(f);
				fos.write(bytes);
				fos.close();
			} catch (IOException e) {
				f.delete();
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
					}
				}
			}
		}
		onRequestEnd(bytes);
	}

	@Override
	public void onRequestFailed(HttpRequest req, HttpResponse resp) {
		onRequestEnd(null);
	}

	/**
	 * Without a listener set, results are dropped.
	 */
	@Override
	public void onRequestEnd(byte[] result) {
		if(mOnRequestEndListener!=null)
			mOnRequestEndListener.onRequestEnd(result);
	}
	
	public AnnounceActivity.OnRequestEndListener mOnRequestEndListener;
	
	public void setOnRequestEndListener(AnnounceActivity.OnRequestEndListener onRequestEndListener){
		this.mOnRequestEndListener=onRequestEndListener;
	}

}
