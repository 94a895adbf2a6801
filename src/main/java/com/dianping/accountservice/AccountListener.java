package com.dianping.accountservice;

public interface AccountListener {
	/** The user logged in, out, or another user logged in. */
	void onAccountChanged(AccountService sender);

	/** The same user's profile changed. */
	void onProfileChanged(AccountService sender);
}
