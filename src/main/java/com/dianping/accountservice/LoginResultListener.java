/*
 * Hears how a login or sign-up screen opened by the account service ended.
 */
package com.dianping.accountservice;

public interface LoginResultListener {
	void onLoginSuccess(AccountService sender);

	void onLoginCancel(AccountService sender);
}
