package com.dianping.accountservice;

import com.dianping.archive.DPObject;

/**
 * The "account" service: the logged-in user's token and profile.
 */
public interface AccountService {
	/** User id, 0 when logged out. */
	int id();

	String token();

	DPObject profile();

	/** Stores a profile as the server returned it (with "Token"); null logs out. */
	void update(DPObject profile);

	void logout();

	/** Opens the login screen; the listener hears success or cancel. */
	void login(LoginResultListener listener);

	/** Opens the sign-up screen; the listener hears success or cancel. */
	void signup(LoginResultListener listener);

	void addListener(AccountListener l);

	void removeListener(AccountListener l);
}
