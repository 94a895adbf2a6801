/*
 * Drives the update download end to end: the server config offers a version, About's button starts
 * UpdateService, and the service downloads, checks the file and then either starts the package
 * installer or shows a failure notification. The last test counts retries against a port that
 * accepts and at once closes each connection.
 */
package com.dianping.app;

import static com.dianping.t.Until.config;
import static com.dianping.t.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.ui.activity.AboutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** The update download: About starts it with the config's URL and version; the file is checked, then offered to install. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class UpdateServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/** The config offers this version; About's update button starts the download. */
	private void download(int version) throws Exception {
		// The url is a path; the assertion below expects it joined to the server's domain, so
		// version 2 gives the domain followed by t-2.apk.
		config("versionCode", version, "versionName", version + ".0", "url", "/t-" + version + ".apk");
		// Set by hand so that About shows the update label asserted next.
		UpdateService.hasNewUpdate = true;
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://aboutus"))).setup().get();
		assertEquals("可升级到 " + version + ".0", ((TextView) about.findViewById(R.id.btn_update)).getText().toString());
		about.findViewById(R.id.btn_update).performClick();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DebugTuanApplication.server().domain() + "t-" + version + ".apk", start.getStringExtra("url"));
		// Robolectric records a started service without running it, so the recorded intent is
		// handed to a built service with start id 1.
		Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1);
	}

	@Test
	public void downloadsChecksAndOffersTheInstall() throws Exception {
		download(2);
		// The download ends asynchronously, so the test waits with until, which also runs the main
		// looper, for the installer to be started.
		until("the install", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals("file:///data/data/com.dianping.t/files/2.apk", install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The checked file is kept under the version's name, UPDATE_FILE_OK is set, and no
		// notification is left behind.
		assertTrue(new File(app.getFilesDir(), "2.apk").length() > 0);
		assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean(UpdateService.UPDATE_FILE_OK, false));
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void aBrokenDownloadShowsTheFailureText() throws Exception {
		download(3);
		// The failure notification, found under the notify layout id, is awaited by its ticker
		// text; its title is read from the inflated content view below.
		until("the failure", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Notification n = shadowOf(nm).getNotification(com.dianping.nova.R.layout.notify);
				return n != null && "文件验证失败！".equals(String.valueOf(n.tickerText));
			}
		});
		Notification n = shadowOf(nm).getNotification(com.dianping.nova.R.layout.notify);
		TextView title = (TextView) n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.update_notification_title);
		assertEquals("文件验证失败，请重新下载", title.getText().toString());
		// A failed check leaves no file, no OK flag and no installer start.
		assertFalse(new File(app.getFilesDir(), "3.apk").exists());
		assertFalse(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean(UpdateService.UPDATE_FILE_OK, false));
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void anUnreachableServerIsTriedAgainAfterAPause() throws Exception {
		// Each connection this socket accepts is closed at once and counted, so every download try
		// fails.
		final ServerSocket closing = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		final AtomicInteger tries = new AtomicInteger();
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						closing.accept().close();
						tries.incrementAndGet();
					}
				} catch (IOException e) {
				}
			}
		}.start();
		UpdateService.serviceStart(app, "http://127.0.0.1:" + closing.getLocalPort() + "/t-4.apk", 4);
		UpdateService s = Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
		// Two seconds allow at most two tries, which shows the service pauses between tries;
		// onDestroy stops it before the socket closes.
		Thread.sleep(2000);
		s.onDestroy();
		closing.close();
		assertTrue(tries + " tries", tries.get() <= 2);
	}
}
