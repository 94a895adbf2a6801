package com.dianping.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The push service. UPDATE_PREFS stores the settings it is sent (token, pushFeed, pushBegin,
 * pushEnd) in the preferences "com.dianping.t.push", where the push job reads them.
 */
public class PushService extends Service {
	public static final String ACTION_START = "com.dianping.t.push.START";
	public static final String ACTION_UNBLOCK = "com.dianping.t.push.UNBLOCK";
	public static final String ACTION_PULL = "com.dianping.t.push.PULL";
	public static final String ACTION_UPDATE_PREFS = "com.dianping.t.push.UPDATE_PREFS";

	public static void actionStart(Context ctx) {
		send(ctx, ACTION_START);
	}

	public static void actionUnblock(Context ctx) {
		send(ctx, ACTION_UNBLOCK);
	}

	public static void actionPull(Context ctx) {
		send(ctx, ACTION_PULL);
	}

	private static void send(Context ctx, String action) {
		ctx.startService(new Intent(ctx, PushService.class).setAction(action));
	}

	public static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences("com.dianping.t.push", Context.MODE_PRIVATE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_UPDATE_PREFS.equals(intent.getAction()) && intent.getExtras() != null) {
			SharedPreferences.Editor e = prefs(this).edit();
			Bundle b = intent.getExtras();
			for (String key : b.keySet()) {
				Object v = b.get(key);
				if (v instanceof Integer)
					e.putInt(key, (Integer) v);
				else if (v instanceof Boolean)
					e.putBoolean(key, (Boolean) v);
				else
					e.putString(key, v == null ? null : v.toString());
			}
			e.commit();
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
