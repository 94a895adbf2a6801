/*
 * Checks that screen actions and push records both reach the analytics tracker. `tracked` polls
 * the tracker's recorded events through `Until.until` while the main looper advances. The push
 * record is expected to appear only after a connectivity broadcast, so the test shows a
 * notification first and broadcasts last.
 */
package com.dianping.statistics;

import static com.dianping.t.Until.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.dianping.app.PushService;
import com.dianping.pushservice.PushNotificationHelper;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.ui.activity.AboutActivity;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/** Statistics: screen events go to Google Analytics; push records wait for the connection's flush. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class StatisticsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Waits until the tracker has that event or variable. */
	public static void tracked(final String event) throws Exception {
		until(event, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The events list is read while holding the tracker instance's monitor, the same
				// object the tracker is taken from.
				synchronized (GoogleAnalyticsTracker.getInstance()) {
					return GoogleAnalyticsTracker.getInstance().events.contains(event);
				}
			}
		});
	}

	@Test
	public void screenEventsAndPushRecordsReachTheTracker() throws Exception {
		// Opens the about screen through its deep link. setup() takes the activity through create,
		// start and resume, so the button is live.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://aboutus"))).setup().get();
		about.findViewById(R.id.btn_update).performClick();
		tracked("event setting/setting_update//0");
		tracked("var 4 os_version=" + android.os.Build.VERSION.RELEASE);

		app.startService(new Intent(app, PushService.class).setAction(PushService.ACTION_UPDATE_PREFS).putExtra("pushBegin", 0).putExtra("pushEnd", 24));
		// There is no service loop in this test, so the one queued intent is delivered by hand
		// with start id 1.
		Robolectric.buildService(PushService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The expected record carries id=m7 and type=2, so the compact keys d and y end up as the
		// record's id and type.
		PushNotificationHelper.intance(app).showNotification("{\"d\":\"m7\",\"t\":\"新单\",\"c\":\"今日新单\",\"y\":\"2\"}");
		// The connectivity change is what sends the waiting push record on to the tracker.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		tracked("event record/record/push=show&id=m7&type=2/0");
	}
}
