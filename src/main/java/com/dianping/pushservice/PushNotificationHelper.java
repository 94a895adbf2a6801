package com.dianping.pushservice;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.dianping.app.PushService;
import com.dianping.t.R;
import com.dianping.t.app.TuanApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Shows a push message as a notification. The message is JSON: d (message id), t (title),
 * c (text), a (address opened on a tap), p (push id), y (channel), f (feed bit; the campaign feed
 * when absent). It is shown only within the hours and for the feeds of the notify settings (see
 * {@link #allows}), and recorded to the push statistics.
 */
public class PushNotificationHelper {
	/** The campaign feed, NotifySettingActivity's PUSH_TYPE_COMPAIGN, which is on by default. */
	public static final int FEED_CAMPAIGN = 1 << 10;
	private static PushNotificationHelper instance;
	private final Context context;

	private PushNotificationHelper(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Whether a message of these feed bits may show at this hour (pushFeed, pushBegin <= hour < pushEnd). */
	public boolean allows(int feed, int hour) {
		SharedPreferences p = PushService.prefs(context);
		return (p.getInt("pushFeed", FEED_CAMPAIGN) & feed) != 0 && hour >= p.getInt("pushBegin", 9) && hour < p.getInt("pushEnd", 21);
	}

	public static synchronized PushNotificationHelper intance(Context context) {
		if (instance == null || instance.context != context.getApplicationContext())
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
		if (!allows(json.optInt("f", FEED_CAMPAIGN), Calendar.getInstance().get(Calendar.HOUR_OF_DAY)))
			return;
		ArrayList<NameValuePair> record = new ArrayList<NameValuePair>();
		record.add(new BasicNameValuePair("push", "show"));
		record.add(new BasicNameValuePair("id", json.optString("d")));
		record.add(new BasicNameValuePair("type", json.optString("y")));
		TuanApplication.tuanInstance().pushStatisticsService().record(record);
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
