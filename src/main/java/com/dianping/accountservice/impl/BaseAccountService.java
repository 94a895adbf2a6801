/*
 * Restores the saved profile from its Base64 form when built, and keeps token, new token and
 * profile in one preferences file. update writes all three in a single commit. It then compares
 * the user id and token from before and after to choose which callback every listener gets. logout
 * empties the file and notifies listeners only when something had been stored.
 */
package com.dianping.accountservice.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.dianping.accountservice.AccountListener;
import com.dianping.accountservice.AccountService;
import com.dianping.archive.DPObject;

import java.util.ArrayList;

/**
 * The logged-in user: token, new token and profile (a "UserProfile" object), kept in the
 * preferences "com.dianping.t.account". A change of user tells the listeners
 * onAccountChanged; a new profile of the same user, onProfileChanged.
 */
public abstract class BaseAccountService implements AccountService {
	protected final Context context;
	private final SharedPreferences prefs;
	private final ArrayList<AccountListener> listeners = new ArrayList<AccountListener>();
	private DPObject profile;

	public BaseAccountService(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("com.dianping.t.account", Context.MODE_PRIVATE);
		String saved = prefs.getString("profile", null);
		if (saved != null) {
			byte[] b = Base64.decode(saved, Base64.DEFAULT);
			profile = new DPObject(b, 0, b.length);
		}
	}

	@Override
	public int id() {
		// Without a profile the id is 0, the logged-out value.
		return profile == null ? 0 : profile.getInt("UserID");
	}

	@Override
	public String token() {
		return prefs.getString("token", null);
	}

	public String newToken() {
		return prefs.getString("newToken", null);
	}

	@Override
	public DPObject profile() {
		return profile;
	}

	/** The profile's Token and NewToken replace the stored ones; a profile without them keeps them. */
	@Override
	public void update(DPObject newProfile) {
		if (newProfile == null) {
			logout();
			return;
		}
		// Read before the edit, so the comparison below sees the previous user.
		String oldToken = token();
		int oldId = id();
		String token = newProfile.getString("Token");
		SharedPreferences.Editor e = prefs.edit();
		if (!TextUtils.isEmpty(token))
			e.putString("token", token);
		if (!TextUtils.isEmpty(newProfile.getString("NewToken")))
			e.putString("newToken", newProfile.getString("NewToken"));
		profile = newProfile;
		// commit writes the token edits and the profile together, so token() below already returns
		// the new value.
		e.putString("profile", Base64.encodeToString(newProfile.toByteArray(), Base64.NO_WRAP)).commit();
		// Example: same UserID 42 and same token gives onProfileChanged; a new token or another id
		// gives onAccountChanged.
		boolean switched = oldId != id() || !TextUtils.equals(oldToken, token());
		// Iterating a copy lets a listener add or remove listeners inside its callback.
		for (AccountListener l : new ArrayList<AccountListener>(listeners)) {
			if (switched)
				l.onAccountChanged(this);
			else
				l.onProfileChanged(this);
		}
	}

	@Override
	public void logout() {
		// If nobody was stored, listeners hear nothing.
		boolean was = token() != null || profile != null;
		profile = null;
		// clear removes token, newToken and profile alike.
		prefs.edit().clear().commit();
		if (was) {
			for (AccountListener l : new ArrayList<AccountListener>(listeners))
				l.onAccountChanged(this);
		}
	}

	@Override
	public void addListener(AccountListener l) {
		// Duplicates are ignored, so each listener hears each change once.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	@Override
	public void removeListener(AccountListener l) {
		listeners.remove(l);
	}
}
