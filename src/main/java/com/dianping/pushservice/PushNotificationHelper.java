package com.dianping.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dianping.t.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a push message as a notification. The message is JSON: d (message id), t (title),
 * c (text), a (address opened on a tap), p (push id), y (channel).
 */
public class PushNotificationHelper {
	private static PushNotificationHelper instance;
	private final Context context;

	private PushNotificationHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized PushNotificationHelper intance(Context context) {
		if (instance == null)
			instance = new PushNotificationHelper(context);
		return instance;
	}

	public void showNotification(String message) {
		JSONObject json;
		try {
			json = new JSONObject(message);
		} catch (JSONException e) {
			return;
		}
		String url = json.optString("a");
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TextUtils.isEmpty(url) ? "dptuan://home" : url));
		intent.putExtra("forward_from_notification", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int id = json.optString("d").hashCode();
		Notification n = new Notification.Builder(context).setSmallIcon(R.drawable.icon).setContentTitle(json.optString("t"))
				.setContentText(json.optString("c")).setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, n);
	}
}
