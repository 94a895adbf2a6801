package com.dianping.pushservice.dp;

import android.content.Context;
import android.content.Intent;

import com.dianping.app.PushService;

/**
 * The app's own (TCP) push channel, which {@link PushService} runs.
 */
public class DPPushService {
	public static void start(Context context) {
		PushService.actionStart(context);
	}

	public static void stop(Context context) {
		context.stopService(new Intent(context, PushService.class));
	}
}
