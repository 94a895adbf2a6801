/*
 * Rewrites an Intent's data URI using regex-to-replacement rules that are loaded from private
 * SharedPreferences at construction and written back on a background looper whenever new rules are
 * merged in. mapIntent finds the first rule whose pattern fully matches the URI, remembers that
 * choice or a miss per URI in an LRU cache, and applies replaceAll. setMapRules clears the cache
 * so lookups made under older rules are not reused.
 */
package com.dianping.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dianping.util.Daemon;
import com.dianping.util.Log;
import com.dianping.util.LruHashMap;

import java.util.HashMap;
import java.util.Map;

public class UrlMap {
	
	private static final String TAG = UrlMap.class.getSimpleName();
	private static final String URL_MAP_FILE = "XUIG09LGS8SG";
	private static final int CMD_SAVE = 1;
	
	private Context mContext;
	private HashMap<String, String> mRules = new HashMap<String, String>();
	/**
	 * Keyed by the full URI string; holds at most 60 entries, each the chosen pattern and its
	 * replacement.
	 */
	private LruHashMap<String, Pair<String, String>> mCache = new LruHashMap<String, Pair<String, String>>(60);
	
	/**
	 * Saves run on Daemon's looper, so the preference commit happens off the caller's thread.
	 */
	private Handler mSaveHandler = new Handler(Daemon.looper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CMD_SAVE) {
				doSave();
			}
		}
	};
	
	public UrlMap(Context context) {
		mContext = context;
		doLoad();
	}
	
	private void doLoad() {
		SharedPreferences urlMapPref = mContext.getSharedPreferences(URL_MAP_FILE, Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : urlMapPref.getAll().entrySet()) {
			String key = entry.getKey();
			// The cast assumes every stored value is a String, which holds for entries written by
			// doSave.
			String val = (String) entry.getValue();
			
			mRules.put(key, val);
		}
	}
	
	private void save() {
		mSaveHandler.sendEmptyMessage(CMD_SAVE);
	}
	
	private void doSave() {
		SharedPreferences urlMapPref = mContext.getSharedPreferences(URL_MAP_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = urlMapPref.edit();
		
		HashMap<String, String> rules;
		synchronized (this) {
			rules = new HashMap<String, String>(mRules);
		}
		for (Map.Entry<String, String> entry : rules.entrySet()) {
			String key = entry.getKey();
			String val = entry.getValue();
			
			editor.putString(key, val);
		}
		
		editor.commit();
	}
	
	public synchronized boolean mapIntent(Intent origin) {
		boolean mapped = false;
		
		if (origin == null) {
			Log.w(TAG, "cannot find mapped intent from null");
		} else {
			String uri = origin.getDataString();
			if (TextUtils.isEmpty(uri)) {
				Log.i(TAG, "cannot find mapped intent from empty uri");
			} else {
				String regex = null;
				String replace = null;
				
				Pair<String, String> keyVal = mCache.get(uri);
				if (keyVal == null) {
					boolean matched = false;
					
					for (String rule : mRules.keySet()) {
						// String.matches requires the whole URI to match; when several rules
						// match, HashMap iteration order decides which wins.
						if (uri.matches(rule)) {
							matched = true;
							
							regex = rule;
							replace = mRules.get(rule);
							
							mCache.put(uri, new Pair<String, String>(regex, replace));
							
							break;
						}
					}
					
					if (!matched) {
						// remember the miss so the rules are not scanned again for this uri
						mCache.put(uri, new Pair<String, String>(regex, ""));
					}
				} else {
					regex = keyVal.k;
					replace = keyVal.v;
				}
				
				// Null and empty both mean no mapping, so a cached miss ends up here.
				if (TextUtils.isEmpty(regex) || TextUtils.isEmpty(replace)) {
					Log.i(TAG, "uri not match: " + uri);
				} else {
					origin.setData(Uri.parse(uri.replaceAll(regex, replace)));
					
					mapped = true;
				}
			}
		}
		
		return mapped;
	}
	
	public synchronized void setMapRules(Map<String, String> rules) {
		// Incoming patterns overwrite equal keys, while existing patterns absent from the argument
		// are kept.
		mRules.putAll(rules);
		mCache.clear();
		
		save();
	}
	
	static class Pair<K, V> {
		public K k;
		public V v;
		
		public Pair(K k, V v) {
			this.k = k;
			this.v = v;
		}
	}
}
