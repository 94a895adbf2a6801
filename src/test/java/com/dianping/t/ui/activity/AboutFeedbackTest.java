package com.dianping.t.ui.activity;

import static com.dianping.t.Until.config;
import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import com.dianping.app.Environment;
import com.dianping.app.UpdateService;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.Server;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/** About (version, update) and feedback. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class AboutFeedbackTest {
	@After
	public void noUpdate() {
		// The flag is static and would carry over into later tests, so it is cleared after each
		// one.
		UpdateService.hasNewUpdate = false;
	}

	@Test
	public void aboutShowsTheVersionAndStartsTheUpdate() throws Exception {
		AboutActivity a = open("dptuan://aboutus");
		assertTrue(texts(a).contains("软件版本 " + Environment.version()));
		Button update = (Button) a.findViewById(R.id.btn_update);
		// With no update the button is disabled and says the app is up to date.
		assertFalse(update.isEnabled());
		assertEquals("当前是最新版本", update.getText().toString());

		// Reopening after the config change and the flag gives a new screen that reads the
		// update's name and note.
		config("versionCode", 99, "versionName", "9.9", "versionNote", "修复了一些问题", "url", "http://app.t.example/t-99.apk");
		UpdateService.hasNewUpdate = true;
		a = open("dptuan://aboutus");
		update = (Button) a.findViewById(R.id.btn_update);
		assertEquals("可升级到 9.9", update.getText().toString());
		assertTrue(texts(a).contains("修复了一些问题"));
		tap(update);
		// The tap should queue a start of UpdateService, which is read from Robolectric's record
		// of started services.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
	}

	@Test
	public void feedbackGoesToTheServerWithTheAccountAndTheScreenCloses() throws Exception {
		// Logging in before the screen opens lets the email field be filled from the account.
		login("token-1001");
		FeedbackActivity f = open("dptuan://feedback");
		assertEquals("xiaoming@mail.example", ((EditText) f.findViewById(R.id.itemInput)).getText().toString());
		((EditText) f.findViewById(R.id.feedback_content)).setText("希望多一些火锅团购");
		tap(f.findViewById(R.id.submit));
		assertEquals("感谢您的反馈，我们会尽快处理", toast());
		assertTrue(f.isFinishing());
		// Each entry holds the sent text at index 0 and the email at 1; the last entry is the
		// newest.
		List<String[]> sent = DebugTuanApplication.server().state("feedbacks", null);
		String[] last = sent.get(sent.size() - 1);
		// The text sent is the user's words with the token and user id appended; the actual text
		// is passed as the failure message.
		assertTrue(last[0], last[0].startsWith("希望多一些火锅团购 Token=token-1001;  UserId=1001"));
		assertEquals("xiaoming@mail.example", last[1]);
	}

	@Test
	public void emptyFeedbackOrAMissingOrBadAddressIsRefusedBeforeSending() throws Exception {
		FeedbackActivity f = open("dptuan://feedback");
		EditText content = (EditText) f.findViewById(R.id.feedback_content), email = (EditText) f.findViewById(R.id.itemInput);
		// Text made only of spaces counts as empty.
		content.setText("   ");
		email.setText("a@mail.example");
		tap(f.findViewById(R.id.submit));
		assertEquals("请输入反馈内容", toast());
		content.setText("太慢了");
		// Checks run in order: content first, then a missing address, then a malformed one.
		email.setText("");
		tap(f.findViewById(R.id.submit));
		assertEquals("请填写邮箱地址", toast());
		email.setText("a@mail");
		tap(f.findViewById(R.id.submit));
		assertEquals("请填写正确的邮箱地址", toast());
		Server server = DebugTuanApplication.server();
		// Zero calls to addfeedbackgn.bin shows each refusal happened before any request.
		assertEquals(0, server.calls("addfeedbackgn.bin"));
		assertFalse(f.isFinishing());
	}
}
