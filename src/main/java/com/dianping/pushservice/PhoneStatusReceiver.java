/*
 * Reacts to each broadcast it receives by checking whether an active network is connected. When
 * one is, pending push statistics are flushed, push is started for the configured type, and the
 * pull service is started. Otherwise push is stopped.
 */
package com.dianping.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dianping.t.app.TuanApplication;
import com.dianping.util.Log;

public class PhoneStatusReceiver extends BroadcastReceiver {
	protected String TAG = PhoneStatusReceiver.class.getSimpleName();

	@Override
    public void onReceive(Context context, Intent intent) {
		
		Log.d(TAG, "PhoneStatusReceiver:onReceive " + context.getApplicationContext());
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A null active network counts as disconnected, so the stop branch runs.
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();

        if (isConnected) {
        	TuanApplication.tuanInstance().pushStatisticsService().flush();
			Push.startPushService(context);
			context.startService(new Intent(context,PullService.class));
        } else {
        	Push.stopPushService(context);
        }
    }
}
