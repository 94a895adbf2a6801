package com.dianping.pushservice;

import static com.dianping.t.Until.config;
import static com.dianping.t.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dianping.app.DPApplication;
import com.dianping.app.PushService;
import com.dianping.pushservice.mi.MiPush;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.server.Server;
import com.dianping.t.server.ServiceRoutes;
import com.dianping.t.server.UserRoutes;
import com.xiaomi.mipush.sdk.MiPushClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Push: the channel the config's pushFlag chooses starts on connectivity; messages show within the set hours and feeds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Server server = DebugTuanApplication.server();
	private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Grows by one for each delivery, so the first start gets id 1 and each later start gets a new
	 * id.
	 */
	private int startId;
	/**
	 * Keyed by component class name. JUnit makes a new test object for each test, so each test
	 * starts with no running instances.
	 */
	private final Map<String, PushService> running = new HashMap<String, PushService>();

	/** Runs the services the app asked to start, as Android would: one instance of each, started again for each intent. */
	private void runStartedServices() throws Exception {
		// The queue is polled again after each delivery, so a service started from inside
		// onStartCommand is also delivered before the loop ends.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			PushService s = running.get(i.getComponent().getClassName());
			if (s == null)
				running.put(i.getComponent().getClassName(), s = Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(PushService.class), i).create().get());
			s.onStartCommand(i, 0, ++startId);
		}
	}

	/** What the notify settings and the login send to the push service. */
	private void updatePrefs(Object... keyValues) throws Exception {
		Intent i = new Intent(app, PushService.class).setAction("com.dianping.t.push.UPDATE_PREFS");
		// Arguments go in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException,
		// and any value that is neither Integer nor String throws ClassCastException.
		for (int k = 0; k < keyValues.length; k += 2) {
			if (keyValues[k + 1] instanceof Integer)
				i.putExtra((String) keyValues[k], (Integer) keyValues[k + 1]);
			else
				i.putExtra((String) keyValues[k], (String) keyValues[k + 1]);
		}
		// startService only queues the intent in Robolectric; the next line is what delivers it.
		app.startService(i);
		runStartedServices();
	}

	private void connect() throws Exception {
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast reaches receivers only when the main looper runs. Receivers may start
		// services, which the next line then delivers.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		runStartedServices();
	}

	private List<String> shown() {
		List<String> texts = new ArrayList<String>();
		for (Notification n : shadowOf(nm).getAllNotifications())
			texts.add(n.extras.getString(Notification.EXTRA_TITLE) + ":" + n.extras.getString(Notification.EXTRA_TEXT));
		return texts;
	}

	private void login(String token) throws Exception {
		DPApplication.instance().accountService().update(UserRoutes.profile(UserRoutes.user(server, token)));
		updatePrefs("token", token);
	}

	@Test
	public void miPushRegistersReportsItsIdAndShowsADeliveredMessage() throws Exception {
		// With pushFlag 1 this test expects the MiPush channel to start.
		config("pushFlag", 1);
		// Hours 0 to 24 cover the whole day, so the time the test runs cannot hide a message.
		updatePrefs("pushBegin", 0, "pushEnd", 24);
		connect();
		until("the registration id on the server", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// All three must hold: MiPush has started, the server has a binding for the
				// device's registration id, and the app has recorded a successful report for that
				// same id.
				return MiPush.isStarted() && ServiceRoutes.miPushBindings(server).containsKey(MiPush.regID(app))
						&& MiPush.isSendUpdateMipushRequestSuccess(app, MiPush.regID(app));
			}
		});
		login("token-1001");
		until("the id bound to the new token", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// After login the same registration id must map to the new token on the server.
				return "token-1001".equals(ServiceRoutes.miPushBindings(server).get(MiPush.regID(app)));
			}
		});
		assertTrue(MiPushClient.deliver(new JSONObject().put("msgId", "m1").put("title", "新单").put("description", "今日新单上线")
				.put("url", "dptuan://home").toString(), null, null, false));
		assertTrue(shown().contains("新单:今日新单上线"));
		// `shown()` and `getAllNotifications()` read the same list in the same order. The text's
		// index therefore picks the matching notification, whose content intent is then unwrapped.
		Intent open = shadowOf(shadowOf(nm).getAllNotifications().get(shown().indexOf("新单:今日新单上线")).contentIntent).getSavedIntent();
		assertEquals("dptuan://home", open.getDataString());
	}

	@Test
	public void dpPushPullsTheUsersMessagesWithinTheSetHoursAndFeeds() throws Exception {
		config("pushFlag", 0);
		// Login comes first so the pull is made with this user's token.
		login("token-1001");
		updatePrefs("pushBegin", 0, "pushEnd", 24);
		connect();
		until("the messages", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shown().size() == 2;
			}
		});
		assertTrue(shown().contains("今日团购:上海新单上线，低至五折"));
		assertTrue(shown().contains("团购券即将过期:你有1张团购券将在3天后过期"));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// A repeating alarm every 15 minutes: 15 × 60 × 1000 = 900000 ms.
		assertEquals(15 * 60 * 1000L, shadowOf(am).peekNextScheduledAlarm().getIntervalMs());

		ServiceRoutes.messages(server).add(new JSONObject("{ID: 4, UserID: 0, Title: '晚间特惠', Content: '今晚有特惠', Url: 'dptuan://home', Feed: 1024}"));
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// Picks a window without the current hour. At 10 it gives begin 11, end 24; at 23 it gives
		// begin 0, end 23.
		updatePrefs("pushBegin", hour < 23 ? hour + 1 : 0, "pushEnd", hour < 23 ? 24 : hour);
		// Outside the window the pull must send no request to pushmsg.bin and add no notification,
		// so the new message stays unseen.
		int calls = server.calls("pushmsg.bin");
		PushService.actionPull(app);
		runStartedServices();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(calls, server.calls("pushmsg.bin"));
		assertEquals(2, shown().size());
	}

	@Test
	public void quietHoursAndFeeds() throws Exception {
		// The same helper instance is kept across pref updates, so the asserts below see changes
		// made through the service.
		PushNotificationHelper helper = PushNotificationHelper.intance(app);
		// The default settings allow the campaign feed at 9 but not at 8 or 21.
		assertTrue(helper.allows(PushNotificationHelper.FEED_CAMPAIGN, 9));
		assertFalse(helper.allows(PushNotificationHelper.FEED_CAMPAIGN, 8));
		assertFalse(helper.allows(PushNotificationHelper.FEED_CAMPAIGN, 21));
		// Feed 2048 is not among the default feeds.
		assertFalse(helper.allows(2048, 12));
		// pushFeed is a bit mask: OR-ing adds 2048 next to the campaign feed. The window becomes
		// 21 to 24, so 23 is allowed and 12 is not.
		updatePrefs("pushFeed", PushNotificationHelper.FEED_CAMPAIGN | 2048, "pushBegin", 21, "pushEnd", 24);
		assertTrue(helper.allows(2048, 23));
		assertFalse(helper.allows(2048, 12));
		// A mask of 0 turns off every feed, even at an hour inside the window.
		updatePrefs("pushFeed", 0);
		assertFalse(helper.allows(PushNotificationHelper.FEED_CAMPAIGN, 22));
	}
}
