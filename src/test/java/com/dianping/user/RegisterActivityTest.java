/*
 * Drives the sign-up screen under Robolectric against the debug application's server, reading the
 * SMS and captcha codes that server handed out from AccountRoutes.codes. The phone path requests a
 * code, dismisses the sent dialog, enters the code, then fills in nickname and password. It
 * expects the screen to finish with the new nickname in the profile and the phone stored on the
 * server. The email path expects the screen to request a captcha screen carrying the password
 * unchanged. It then opens that screen, enters the code and hands the answer back before checking
 * the profile.
 */
package com.dianping.user;

import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dianping.accountservice.AccountService;
import com.dianping.app.DPApplication;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.AccountRoutes;
import com.dianping.t.server.UserRoutes;
import com.dianping.t.ui.activity.ValidationCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Signing up with a phone number proved by an SMS code. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class RegisterActivityTest {
	/**
	 * Looks the id up under the given root rather than the activity, because ids such as btn_dp
	 * recur in several layouts and the caller must pick which one.
	 */
	private static void type(View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	@Test
	public void signUpWithAPhoneNumber() throws Exception {
		AccountService account = DPApplication.instance().accountService();
		RegisterActivity a = open("dptuan://signup");
		View phonePage = a.findViewById(R.id.phoneregister);
		type(a.findViewById(R.id.requestcode_Layout), R.id.phoneInput_edt, "13500000005");
		tap(a.findViewById(R.id.requestcode_Layout).findViewById(R.id.btn_dp));
		assertTrue(dialogTexts().contains("验证码已发送到13500000005，请查收短信"));
		press(DialogInterface.BUTTON_POSITIVE);
		// The code is taken from what the server recorded for this phone number, so no SMS is
		// needed.
		type(a.findViewById(R.id.verifycode_Layout), R.id.verifyCode_edt, AccountRoutes.codes(DebugTuanApplication.server()).get("13500000005"));
		tap(a.findViewById(R.id.verifycode_but));
		// A correct code brings up the phone sign-up page, looked up by id before the code was
		// entered.
		assertEquals(View.VISIBLE, phonePage.getVisibility());
		type(phonePage, R.id.phone_nickname_edt, "小刚");
		type(phonePage, R.id.phone_password_edt, "abc123");
		tap(phonePage.findViewById(R.id.btn_dp));
		assertTrue(a.isFinishing());
		assertEquals(64033, shadowOf(a).getResultCode());
		assertEquals("小刚", account.profile().getString("NickName"));
		// The server side is checked too: the user behind the account's token carries the phone
		// number that signed up.
		assertEquals("13500000005", UserRoutes.user(DebugTuanApplication.server(), account.token()).getString("Phone"));
	}

	@Test
	public void signUpWithAnEmailGoesThroughTheCaptchaWithThePasswordAsTyped() throws Exception {
		RegisterActivity a = open("dptuan://signup");
		tap(a.findViewById(R.id.btn_sort2));
		View emailPage = a.findViewById(R.id.emailregister);
		type(emailPage, R.id.email_edt, "xiaoli@mail.example");
		type(emailPage, R.id.email_nickname_edt, "小丽");
		// The + and & change meaning inside a URL query, so the pass parameter coming back whole
		// shows the password was escaped into the request.
		type(emailPage, R.id.email_password_edt, "ab+c&123");
		tap(emailPage.findViewById(R.id.btn_dp));
		settle();
		Intent request = requested(a);
		assertEquals("ab+c&123", request.getData().getQueryParameter("pass"));
		// The captcha screen is opened from a copy of the requested intent, and its code is found
		// by the request's ticket parameter.
		ValidationCodeActivity captcha = open(new Intent(request));
		((TextView) captcha.findViewById(R.id.input_edit)).setText(AccountRoutes.codes(DebugTuanApplication.server()).get(request.getData().getQueryParameter("ticket")));
		tap(captcha.findViewById(R.id.validation_btn));
		answer(a, request, captcha);
		assertTrue(a.isFinishing());
		assertEquals("小丽", DPApplication.instance().accountService().profile().getString("NickName"));
	}
}
