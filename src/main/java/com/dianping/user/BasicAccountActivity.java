/*
 * Base for account screens that keeps the account service only when it is a DefaultAccountService,
 * closing otherwise, and cancels that service's pending login when the screen finishes while
 * isLogined() is false.
 */
package com.dianping.user;

import android.os.Bundle;

import com.dianping.accountservice.AccountService;
import com.dianping.accountservice.impl.DefaultAccountService;
import com.dianping.t.ui.activity.BaseActivity;

public abstract class BasicAccountActivity extends BaseActivity {
	
	protected DefaultAccountService mDefaultAccountService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AccountService accountService = accountService();
		if (accountService instanceof DefaultAccountService) {
			mDefaultAccountService = (DefaultAccountService) accountService;
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// isFinishing() skips destruction without finishing, such as a configuration change; the
		// null check covers screens closed in onCreate.
		if (this.isFinishing() && mDefaultAccountService != null && !isLogined()) {
			mDefaultAccountService.cancelLogin();
		}
		super.onDestroy();
	}
}
