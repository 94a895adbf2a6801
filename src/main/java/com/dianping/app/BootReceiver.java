/*
 * On each connectivity broadcast, asks the push service to unblock when a network is connected,
 * then detects a new boot by comparing the computed boot instant with the one stored in
 * preferences. The push service is started only for a new boot, and the process is killed after
 * every broadcast.
 */
package com.dianping.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.os.SystemClock;

import com.dianping.util.Log;

/**
 * broadcast receiver for BOOT
 * CONNECTIVITY
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive: " + intent.getAction());
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            boolean networkAvailable = networkInfo != null && networkInfo.isConnected();
            if (networkAvailable) {
                try {
                    // A failure here is only logged, so the boot check below still runs.
                    PushService.actionUnblock(context);
                } catch (Exception e) {
                    Log.w(TAG, "unblock push service failed: " + e);
                }
            }
            /**
             * 如果是boot事件,start service
             */
            SharedPreferences preferences = context.getSharedPreferences("com.dianping.t.boot",
                    Context.MODE_PRIVATE);
            // Wall-clock time minus time since boot gives the boot instant, e.g. 10,000,000 −
            // 4,000 = 9,996,000, which stays nearly fixed within one boot.
            long currentMills = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            long lastMills = preferences.getLong("bootMills", 0);
            // The first run reads 0 and so always counts as a boot.
            if (currentMills - lastMills < -1000 || currentMills - lastMills > 1000) {
                // 开机时间与上次记录相差超过1s,视为boot事件
                PushService.actionStart(context);
                // commit() writes synchronously, so the value is saved before the process is
                // killed.
                preferences.edit().putLong("bootMills", currentMills).commit();
            }
        }
        // 结束当前进程
        Process.killProcess(Process.myPid());
    }
}
