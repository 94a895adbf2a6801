/*
 * Exercises the settings screens reached from SettingAllActivity's menu: the notification switch
 * and its time window, images on mobile networks, clearing the image cache, and share-network
 * bindings. pushPrefs drains the application's queue of started services to find the latest
 * UPDATE_PREFS intent, so each call sees only services started since the previous call. window
 * fills in the time dialog and confirms it; an invalid window keeps the old text and shows an
 * error in the dialog.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.dianping.app.DPApplication;
import com.dianping.app.DPActivity;
import com.dianping.dataservice.cache.CacheService;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.UserRoutes;
import com.dianping.t.widget.DoubleLineCheckView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The settings menu: notifications, images and the image cache, share bindings. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class SettingsTest {
	/**
	 * These are the same preferences the screens write.
	 */
	private final SharedPreferences prefs = DPActivity.preferences(RuntimeEnvironment.getApplication());

	private SettingAllActivity menu() {
		return Robolectric.buildActivity(SettingAllActivity.class).setup().get();
	}

	/** The last UPDATE_PREFS intent sent to PushService. */
	private static Intent pushPrefs() {
		Intent last = null;
		// getNextStartedService removes each intent it returns, so this loop empties the queue and
		// keeps the last match, or null when nothing matched.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			last = "com.dianping.t.push.UPDATE_PREFS".equals(i.getAction()) ? i : last;
		return last;
	}

	private static void window(String begin, String end) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.begin)).setText(begin);
		((EditText) d.findViewById(R.id.end)).setText(end);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void notificationsSwitchAndTheirTimeWindowReachPushService() throws Exception {
		tap(menu().findViewById(R.id.notify));
		NotifySettingActivity n = follow();
		CompoundButton toggle = (CompoundButton) n.findViewById(R.id.notification_toggle);
		assertTrue(toggle.isChecked());
		// Opening the screen alone must send no push update.
		assertNull(pushPrefs());
		assertEquals("9:00 - 21:00", texts(n.findViewById(R.id.notificationTimeText)).trim());
		tap(toggle);
		assertEquals(0, prefs.getInt("pushFeed", -1));
		// Switching off writes 0 both to the preferences and to the intent sent to the push
		// service.
		assertEquals(0, pushPrefs().getIntExtra("pushFeed", -1));
		tap(n.findViewById(R.id.time_window));
		// With notifications off, tapping the time window must show no dialog.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		tap(toggle);
		assertEquals(NotifySettingActivity.PUSH_TYPE_COMPAIGN, prefs.getInt("pushFeed", -1));
		tap(n.findViewById(R.id.time_window));
		// A begin hour of 21 against an end of 9 is refused: the dialog shows the error and the
		// shown window stays 9:00 - 21:00.
		window("21", "9");
		assertTrue(dialogTexts().contains("开始时间应小于结束时间"));
		assertEquals("9:00 - 21:00", texts(n.findViewById(R.id.notificationTimeText)).trim());
		tap(n.findViewById(R.id.time_window));
		window("10", "20");
		assertEquals("10:00 - 20:00", texts(n.findViewById(R.id.notificationTimeText)).trim());
		assertEquals(10, prefs.getInt("pushBegin", 0));
		assertEquals(20, pushPrefs().getIntExtra("pushEnd", 0));
	}

	@Test
	public void imagesOnMobileNetworksAndClearingTheImageCache() throws Exception {
		tap(menu().findViewById(R.id.image));
		ImageSettingActivity s = follow();
		CompoundButton toggle = (CompoundButton) s.findViewById(R.id.image_toggle);
		assertTrue(toggle.isChecked());
		tap(toggle);
		assertFalse(prefs.getBoolean("show_image_in_mobile_network", true));

		CacheService cache = (CacheService) DPApplication.instance().getService("image_cahce");
		// A small entry is put in the cache so that clearing has something to remove.
		cache.put("http://img.deals.example/deal/101.jpg", new byte[] { 1, 2, 3 });
		tap(s.findViewById(R.id.clear_cache));
		assertTrue(dialogTexts().contains("是否要清空缓存?"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("清除成功", toast());
		assertNull(cache.get("http://img.deals.example/deal/101.jpg", Long.MAX_VALUE));
	}

	@Test
	public void shareBindingsShowTheBoundNetworksAndUnbindOnTheServer() throws Exception {
		// FeedFlag is a bit set: SINA_FEED | QQ_NUMBER_FEED marks both networks as bound, and
		// unbinding Sina is expected to leave only QQ_NUMBER_FEED.
		UserRoutes.user(DebugTuanApplication.server(), "token-1001").put("FeedFlag", ShareSettingActivity.SINA_FEED | ShareSettingActivity.QQ_NUMBER_FEED);
		login("token-1001");
		tap(menu().findViewById(R.id.share));
		ShareSettingActivity s = follow();
		DoubleLineCheckView sina = (DoubleLineCheckView) s.findViewById(R.id.sina), renren = (DoubleLineCheckView) s.findViewById(R.id.renren);
		assertTrue(sina.isChecked() && ((DoubleLineCheckView) s.findViewById(R.id.qq_number)).isChecked() && !renren.isChecked());
		// The zhifubao row is expected to stay hidden.
		assertFalse(s.findViewById(R.id.zhifubao).isShown());

		tap(renren);
		// Tapping an unbound network starts third-party login, with that network's flag as the
		// type, instead of toggling the row.
		Intent bind = started();
		assertEquals("dptuan://thirdlogin", bind.getDataString());
		assertEquals(ShareSettingActivity.RENREN_FEED, bind.getIntExtra("type", 0));

		tap(sina);
		assertTrue(dialogTexts().contains("新浪微博"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("已解除绑定", toast());
		assertFalse(sina.isChecked());
		assertEquals(ShareSettingActivity.QQ_NUMBER_FEED, UserRoutes.user(DebugTuanApplication.server(), "token-1001").getInt("FeedFlag"));
	}

	@Test
	public void unbindingANetworkTheServerDoesNotHoldLeavesTheRowChecked() throws Exception {
		login("token-1001");
		// Only the local flag claims Sina is bound while the server's user holds no such binding,
		// so the unbind fails and the row must stay checked.
		prefs.edit().putInt("my_feed_flag", ShareSettingActivity.SINA_FEED).commit();
		ShareSettingActivity s = open("dptuan://sharesetting");
		DoubleLineCheckView sina = (DoubleLineCheckView) s.findViewById(R.id.sina);
		assertTrue(sina.isChecked());
		tap(sina);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("该帐号尚未绑定", toast());
		assertTrue(sina.isChecked());
	}
}
