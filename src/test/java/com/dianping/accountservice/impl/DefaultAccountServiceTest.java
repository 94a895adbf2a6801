/*
 * Checks DefaultAccountService under Robolectric: listeners hear token and profile changes, a new
 * instance on the same application reads back what was stored, and login or signup open their
 * screens and end in one success or one cancel. Both tests append to the heard list, which JUnit
 * builds anew for each test.
 */
package com.dianping.accountservice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.dianping.accountservice.AccountListener;
import com.dianping.accountservice.AccountService;
import com.dianping.accountservice.LoginResultListener;
import com.dianping.archive.DPObject;
import com.dianping.t.DebugTuanApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class DefaultAccountServiceTest {
	private final List<String> heard = new ArrayList<String>();

	/**
	 * A null token leaves the Token field out, so an update with it shows whether the stored token
	 * is kept.
	 */
	private static DPObject profile(int id, String nick, String token) {
		DPObject.Editor e = new DPObject("UserProfile").edit().putInt("UserID", id).putString("NickName", nick);
		return (token == null ? e : e.putString("Token", token)).generate();
	}

	private final AccountListener accountListener = new AccountListener() {
		@Override
		public void onAccountChanged(AccountService sender) {
			heard.add("account " + sender.id() + " " + sender.token());
		}

		@Override
		public void onProfileChanged(AccountService sender) {
			heard.add("profile " + sender.profile().getString("NickName"));
		}
	};

	@Test
	public void tokenAndProfileChangesReachTheListenersAndAreKept() {
		Application app = RuntimeEnvironment.getApplication();
		DefaultAccountService account = new DefaultAccountService(app);
		account.addListener(accountListener);
		account.update(profile(1001, "小明", "t1"));
		account.update(profile(1001, "小明2", null));
		DefaultAccountService again = new DefaultAccountService(app);
		assertEquals("t1", again.token());
		assertEquals("小明2", again.profile().getString("NickName"));
		account.logout();
		account.logout();
		// The expected trace: the first update changes id and token, so one account line is heard;
		// the second changes only the nickname, one profile line; the first logout resets to id 0
		// and a null token; the second logout adds nothing.
		assertEquals("[account 1001 t1, profile 小明2, account 0 null]", heard.toString());
		assertNull(new DefaultAccountService(app).profile());
	}

	@Test
	public void loginOpensTheLoginScreenAndEndsInSuccessOrCancel() {
		DefaultAccountService account = new DefaultAccountService(RuntimeEnvironment.getApplication());
		LoginResultListener l = new LoginResultListener() {
			@Override
			public void onLoginSuccess(AccountService sender) {
				heard.add("success " + sender.token());
			}

			@Override
			public void onLoginCancel(AccountService sender) {
				heard.add("cancel");
			}
		};
		account.login(l);
		assertEquals("dptuan://login", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		account.cancelLogin();
		account.signup(l);
		assertEquals("dptuan://signup", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		account.update(profile(1002, "小红", "t2"));
		account.cancelLogin();
		// The first login ends in a cancel; after signup, an update carrying token t2 reports
		// success, and the cancelLogin after it adds nothing, as that login has already ended.
		assertEquals("[cancel, success t2]", heard.toString());
	}
}
