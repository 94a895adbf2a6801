/*
 * The constructor loads the stored JSON and falls back to an empty object when it does not parse.
 * All getters read the in-memory root, which changes only in setConfig. refresh() allows one
 * request at a time. The answer string is parsed into a new root, saved, compared key by key with
 * the old one, and then the listeners are told.
 */
package com.dianping.configservice.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.app.DPApplication;
import com.dianping.configservice.ConfigChangeListener;
import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The config: a JSON object that configgn.bin answers (as a string) for the current city, kept in
 * the preferences "com.dianping.t.config". After a refresh the listeners of each key whose value
 * changed hear it; the listeners of {@link #ANY} hear every completed refresh.
 */
public class DefaultConfigService implements ConfigService, RequestHandler<MApiRequest, MApiResponse> {
	private final SharedPreferences prefs;
	private final MApiService mapi;
	private final HashMap<String, ArrayList<ConfigChangeListener>> listeners = new HashMap<String, ArrayList<ConfigChangeListener>>();
	private JSONObject root;
	private MApiRequest request;

	public DefaultConfigService(Context context, MApiService mapi) {
		this.mapi = mapi;
		prefs = context.getSharedPreferences("com.dianping.t.config", Context.MODE_PRIVATE);
		try {
			// "{}" is used when nothing is stored yet.
			root = new JSONObject(prefs.getString("config", "{}"));
		} catch (JSONException e) {
			root = new JSONObject();
		}
	}

	@Override
	public String getRootString(String key, String defaultValue) {
		// Missing keys and JSON null give the default; other values are turned into text, so 5
		// reads as "5".
		return root.isNull(key) ? defaultValue : root.optString(key);
	}

	@Override
	public double getRootDouble(String key, double defaultValue) {
		return root.optDouble(key, defaultValue);
	}

	@Override
	public int getRootInt(String key, int defaultValue) {
		return root.optInt(key, defaultValue);
	}

	@Override
	public boolean getRootBoolean(String key, boolean defaultValue) {
		return root.optBoolean(key, defaultValue);
	}

	@Override
	public JSONObject dump() {
		// Returns the live object, not a copy.
		return root;
	}

	@Override
	public void refresh() {
		// A refresh while one is pending is ignored.
		if (request != null)
			return;
		// The city id is read at the time of the refresh.
		request = BasicMApiRequest.mapiGet("http://app.t.example/configgn.bin?cityid=" + DPApplication.instance().cityId(),
				CacheType.DISABLED);
		mapi.exec(request, this);
	}

	@Override
	public void addListener(String key, ConfigChangeListener listener) {
		ArrayList<ConfigChangeListener> list = listeners.get(key);
		if (list == null)
			listeners.put(key, list = new ArrayList<ConfigChangeListener>());
		// Adding the same listener twice has no effect.
		if (!list.contains(listener))
			list.add(listener);
	}

	@Override
	public void removeListener(String key, ConfigChangeListener listener) {
		ArrayList<ConfigChangeListener> list = listeners.get(key);
		if (list != null)
			list.remove(listener);
	}

	/** Takes a new config and tells the listeners. */
	void setConfig(JSONObject config) {
		JSONObject old = root;
		root = config;
		prefs.edit().putString("config", config.toString()).commit();
		// The union of both key sets, so a key that was removed also counts as a change.
		HashSet<String> keys = new HashSet<String>();
		for (Iterator<String> i = old.keys(); i.hasNext();)
			keys.add(i.next());
		for (Iterator<String> i = config.keys(); i.hasNext();)
			keys.add(i.next());
		for (String key : keys) {
			Object from = old.opt(key), to = config.opt(key);
			// Compared by text: 1 and "1" count as equal and raise no notice. A key that was added
			// or removed always does.
			if (from == null ? to != null : to == null || !from.toString().equals(to.toString()))
				tell(key, from, to);
		}
		// ANY listeners get the whole old and new objects, even when no key changed.
		tell(ANY, old, config);
	}

	private void tell(String key, Object from, Object to) {
		ArrayList<ConfigChangeListener> list = listeners.get(key);
		if (list != null) {
			// Iterating over a copy lets a listener remove itself during the call.
			for (ConfigChangeListener l : new ArrayList<ConfigChangeListener>(list))
				l.onConfigChange(key, from, to);
		}
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// Cleared before parsing, so a bad answer does not block later refreshes.
		request = null;
		try {
			setConfig(new JSONObject((String) resp.result()));
		} catch (Exception e) {
			// an answer that is no config object leaves the config as it was
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		// A failed request keeps the current config and fires no notices.
		request = null;
	}
}
