/*
 * The static helpers only start this service with an action, and onStartCommand routes each
 * action; stop() instead cancels the alarm and stops the service directly. The field pull is the
 * only state shared between a pull and its callbacks: pull() sets it, and onRequestFinish or
 * onRequestFailed clears it and stops the service. The preference lastMsgId links successive
 * pulls, since each request asks for messages after it and each answer advances it.
 */
package com.dianping.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.pushservice.Push;
import com.dianping.pushservice.PushNotificationHelper;
import com.dianping.pushservice.mi.MiPush;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * The app's own push channel (also started as DPPushService and, for one pull, as PullService).
 * UPDATE_PREFS stores the settings it is sent (token, pushFeed, pushBegin, pushEnd) in the
 * preferences "com.dianping.t.push", where the notifications read them; a new token is bound to
 * the Xiaomi push id when that channel runs. START (when the config's pushFlag chooses this
 * channel) pulls now and every 15 minutes; UNBLOCK (the network is back) pulls now, as do PULL and
 * a start without action. A pull fetches the messages after the last one shown, within the set
 * hours only, and shows those of the set feeds.
 */
public class PushService extends Service implements MApiRequestHandler {
	public static final String ACTION_START = "com.dianping.t.push.START";
	public static final String ACTION_UNBLOCK = "com.dianping.t.push.UNBLOCK";
	public static final String ACTION_PULL = "com.dianping.t.push.PULL";
	public static final String ACTION_UPDATE_PREFS = "com.dianping.t.push.UPDATE_PREFS";
	/**
	 * 15 × 60 × 1000 = 900,000 ms.
	 */
	private static final long INTERVAL = 15 * 60 * 1000L;

	/**
	 * Non-null only while a request is running; pull() refuses to start a second one while it is
	 * set.
	 */
	private MApiRequest pull;

	public static void actionStart(Context ctx) {
		send(ctx, ACTION_START);
	}

	public static void actionUnblock(Context ctx) {
		send(ctx, ACTION_UNBLOCK);
	}

	public static void actionPull(Context ctx) {
		send(ctx, ACTION_PULL);
	}

	public static void start(Context ctx) {
		actionStart(ctx);
	}

	/**
	 * The alarm is found by an equal PendingIntent (same component, action and request code 0), so
	 * this cancel removes the one START scheduled.
	 */
	public static void stop(Context ctx) {
		alarms(ctx).cancel(pullIntent(ctx));
		ctx.stopService(new Intent(ctx, PushService.class));
	}

	private static void send(Context ctx, String action) {
		ctx.startService(new Intent(ctx, PushService.class).setAction(action));
	}

	private static AlarmManager alarms(Context ctx) {
		return (AlarmManager) ctx.getApplicationContext().getSystemService(ALARM_SERVICE);
	}

	/**
	 * Each call yields the same PendingIntent, so a second START replaces the repeating alarm
	 * instead of adding one.
	 */
	private static PendingIntent pullIntent(Context ctx) {
		return PendingIntent.getService(ctx, 0, new Intent(ctx, PushService.class).setAction(ACTION_PULL),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("com.dianping.t.push", Context.MODE_PRIVATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent has no action, so it falls through to the last branch and pulls.
		String action = intent == null ? null : intent.getAction();
		if (ACTION_UPDATE_PREFS.equals(action)) {
			if (intent.getExtras() != null)
				updatePrefs(intent.getExtras());
			// While a pull is running, its callback stops the service instead.
			if (pull == null)
				stopSelf();
		} else if (ACTION_START.equals(action) || ACTION_UNBLOCK.equals(action)) {
			if (Push.pushServiceType(this) != 0) {
				stopSelf();
			} else {
				// Only START schedules the alarm; UNBLOCK pulls once. For example, with
				// elapsedRealtime at 1,000,000 the first alarm is due near 1,900,000.
				// ELAPSED_REALTIME does not wake the device.
				if (ACTION_START.equals(action))
					alarms(this).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
							SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, pullIntent(this));
				pull();
			}
		} else {
			pull();
		}
		// If the process dies, the service is not restarted; the repeating alarm brings the next
		// PULL.
		return START_NOT_STICKY;
	}

	/**
	 * Integer and Boolean extras keep their types, and every other value is stored as its string
	 * form (a Long 5 becomes "5"). A null value, put as a null string, removes the key.
	 */
	private void updatePrefs(Bundle b) {
		SharedPreferences.Editor e = prefs(this).edit();
		for (String key : b.keySet()) {
			Object v = b.get(key);
			if (v instanceof Integer)
				e.putInt(key, (Integer) v);
			else if (v instanceof Boolean)
				e.putBoolean(key, (Boolean) v);
			else
				e.putString(key, v == null ? null : v.toString());
		}
		// commit writes synchronously, so the new token is stored before it is rebound.
		e.commit();
		if (b.containsKey("token") && Push.isMiPush(this))
			MiPush.rebindRegIDWithToken(this, b.getString("token"));
	}

	private void pull() {
		// A PULL that arrives while a request is running is dropped, not queued.
		if (pull != null)
			return;
		// When the hour is refused, the service stops without sending a request.
		if (!PushNotificationHelper.intance(this).allows(~0, Calendar.getInstance().get(Calendar.HOUR_OF_DAY))) {
			stopSelf();
			return;
		}
		String token = DPApplication.instance().accountService().token();
		// since is 0 when no message was stored yet. The token is added URI-encoded only when it
		// is non-empty; with lastMsgId 42 and no token the query is just since=42.
		pull = BasicMApiRequest.mapiGet("https://m.api.service.example/pushmsg.bin?since=" + prefs(this).getInt("lastMsgId", 0)
				+ (TextUtils.isEmpty(token) ? "" : "&token=" + Uri.encode(token)), CacheType.DISABLED);
		DPApplication.instance().mapiService().exec(pull, this);
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// Cleared first, so a later start can pull again even if handling this answer throws.
		pull = null;
		// Any other result, null included, shows nothing and leaves lastMsgId unchanged.
		if (resp.result() instanceof DPObject[]) {
			int last = prefs(this).getInt("lastMsgId", 0);
			for (DPObject m : (DPObject[]) resp.result()) {
				try {
					PushNotificationHelper.intance(this).showNotification(new JSONObject().put("d", m.getInt("ID")).put("t", m.getString("Title"))
							.put("c", m.getString("Content")).put("a", m.getString("Url")).put("p", m.getInt("ID")).put("y", "1")
							.put("f", m.getInt("Feed")).toString());
				} catch (JSONException e) {
				}
				// Advanced even when building the JSON failed, so that message is not fetched
				// again. Because this takes the maximum, order does not matter: with last 40 and
				// messages 43 and 41, it ends at 43.
				last = Math.max(last, m.getInt("ID"));
			}
			prefs(this).edit().putInt("lastMsgId", last).commit();
		}
		stopSelf();
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		// lastMsgId is unchanged, so the next pull asks for the same messages.
		pull = null;
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
