/*
 * Checks login through AccountService against the debug server: password login that falls back to
 * the server's captcha, the web login page's handling of sign-on links, and sign-up through a
 * third-party site. Screens started for a result are read back with requested(), opened from a
 * copy of that request, and their results handed back with answer(), innermost screen first. The
 * listener records each callback in heard, so a test can assert both the account's state and what
 * the caller was told.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dianping.accountservice.AccountService;
import com.dianping.accountservice.LoginResultListener;
import com.dianping.app.DPApplication;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.AccountRoutes;
import com.dianping.t.server.UserRoutes;
import com.dianping.user.LoginWebActivity;
import com.dianping.user.ThirdLoginActivity;
import com.dianping.user.ThirdSignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Login by password (with the server's captcha), on the web login page, and through other sites. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class LoginTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final AccountService account = DPApplication.instance().accountService();
	/**
	 * Filled only by listener; JUnit makes a new instance for each test, so it starts empty each
	 * time.
	 */
	private final List<String> heard = new ArrayList<String>();

	private final LoginResultListener listener = new LoginResultListener() {
		@Override
		public void onLoginSuccess(AccountService sender) {
			heard.add("success " + sender.id());
		}

		@Override
		public void onLoginCancel(AccountService sender) {
			heard.add("cancel");
		}
	};

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	@Test
	public void wrongPasswordsShowTheServersMessageThenItAsksForTheCaptcha() throws Exception {
		account.login(listener);
		LoginActivity login = follow();
		type(login, R.id.edit_user_name, "xiaoming@mail.example");
		// Every attempt, the last included, must fail with the server's message while the screen
		// stays open.
		for (String pass : new String[] { "wrong", "wrong2", "123456" }) {
			assertFalse(login.isFinishing());
			type(login, R.id.edit_password, pass);
			tap(login.findViewById(R.id.btn_login));
			assertEquals("用户名或密码错误", toast());
		}
		// The failures leave the login screen waiting on a captcha screen; its request carries
		// islogin=1 and the ticket whose code AccountRoutes.codes() keeps.
		Intent request = requested(login);
		assertEquals("1", request.getData().getQueryParameter("islogin"));
		ValidationCodeActivity captcha = open(new Intent(request));
		assertEquals("检测到您的帐号存在异常，请输入验证码", ((TextView) captcha.findViewById(R.id.input_note)).getText().toString());
		type(captcha, R.id.input_edit, AccountRoutes.codes(DebugTuanApplication.server()).get(request.getData().getQueryParameter("ticket")));
		tap(captcha.findViewById(R.id.validation_btn));
		// The captcha screen's result code is asserted before being passed back to the login
		// screen, which then closes and reports success for user 1001.
		assertEquals(64033, shadowOf(captcha).getResultCode());
		answer(login, request, captcha);
		assertTrue(login.isFinishing());
		assertEquals("[success 1001]", heard.toString());
		// The account's token must equal the one the server stores for its first user.
		assertEquals(UserRoutes.users(DebugTuanApplication.server()).get(0).getString("Token"), account.token());
	}

	@Test
	public void signInThroughQqWeiboOrWeChatIsCancelledAndTheWebLoginStillWorks() throws Exception {
		LoginWebActivity web = open("dptuan://loginweb");
		WebView view = (WebView) web.findViewById(R.id.web);
		WebViewClient client = shadowOf(view).getWebViewClient();
		// Each of the three sign-on links is consumed by the web client; together they end in the
		// SSO failure broadcast, keeping the page open and the user logged out (id 0).
		assertTrue(client.shouldOverrideUrlLoading(view, "dianping://qzonessologin?scope=all&ssourl=http%3A%2F%2Fm.t.example%2Fsso%3F"));
		assertTrue(client.shouldOverrideUrlLoading(view, "dianping://sinassologin?type=2&app_key=k&weboauthurl=http%3A%2F%2Fm.t.example%2Fsso"));
		assertTrue(client.shouldOverrideUrlLoading(view, "dianping://wxssologin?scope=snsapi_userinfo&callback=http%3A%2F%2Fm.t.example%2Fsso"));
		settle();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		assertEquals("com.dianping.t.share.ACTION_SSO_FAIL", broadcasts.get(broadcasts.size() - 1).getAction());
		assertFalse(web.isFinishing());
		assertEquals(0, account.id());
		// The callback link carries user 1002's tokens, and handling it logs that user in and
		// closes the page.
		assertTrue(client.shouldOverrideUrlLoading(view, "dianping://weblogincallback?token=token-1002&newtoken=newtoken-1002"));
		settle();
		assertTrue(web.isFinishing());
		assertEquals(1002, account.id());
	}

	@Test
	public void aNewWeiboAccountSignsUpWithTheNicknameItBrings() throws Exception {
		LoginActivity login = open("dptuan://login");
		tap(login.findViewById(R.id.sina));
		Intent request = requested(login);
		ThirdLoginActivity third = open(new Intent(request));
		WebView view = (WebView) third.findViewById(R.id.webview);
		// The page is fetched from the URL the WebView last loaded and read whole, as the \A
		// delimiter matches only at input start; the authorize link is taken from its markup.
		InputStream page = new URL(shadowOf(view).getLastLoadedUrl()).openStream();
		Matcher link = Pattern.compile("href=\"([^\"]+)\">授权").matcher(new Scanner(page, "UTF-8").useDelimiter("\\A").next());
		assertTrue(link.find());
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1)));
		settle();
		Intent signupRequest = requested(third);
		ThirdSignupActivity signup = open(new Intent(signupRequest));
		assertEquals("新浪微博用户", ((TextView) signup.findViewById(R.id.email_edt)).getText().toString());
		tap(signup.findViewById(R.id.btn_dp));
		// Results go back innermost first: sign-up to the third-party screen, then that screen to
		// the login screen.
		answer(third, signupRequest, signup);
		answer(login, request, third);
		assertTrue(login.isFinishing());
		// The new account takes the nickname the sign-up form was prefilled with.
		assertEquals("新浪微博用户", account.profile().getString("NickName"));
		assertTrue(account.token().length() > 0);
	}
}
