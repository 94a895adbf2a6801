/*
 * Forwards analytics messages to the Google Analytics tracker, running on the looper from
 * Daemon.looper(). Page-view, event and session-start messages first start the tracker through
 * prepare, which also sets four custom variables. Session-end messages stop it. The started flag
 * is static, so all instances share one start/stop state.
 */
package com.dianping.statistics.impl;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.dataservice.http.NetworkInfoHelper;
import com.dianping.util.Daemon;
import com.dianping.util.Log;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

class GoogleAnalyticsHandler extends Handler {
    
    public static final int PAGE_VIEW = 5;
    public static final int EVENT = 6;
    public static final int SESSION_START = 1;
    public static final int SESSION_END = 2;
    
    private final GoogleAnalyticsTracker tracker;
    private NetworkInfoHelper networkInfo;
    /**
     * Set only after every start step succeeds, so if any step throws, the next message retries
     * the whole start.
     */
    private static boolean started;
    
    public GoogleAnalyticsHandler(Context ctx) {
        super(Daemon.looper());
        tracker = GoogleAnalyticsTracker.getInstance();
        networkInfo = new NetworkInfoHelper(ctx);
    }
    
    public void prepare() {
        if (!started) {
            try {
                tracker.start("UA-00000000-0", 120, DPApplication.instance());
                tracker.setCustomVar(1, "version", Environment.version(), 1);
                tracker.setCustomVar(2, "source", Environment.source(), 1);
                // The network value is read once per start and stays the same until stop and a
                // later prepare.
                tracker.setCustomVar(3, "network", networkInfo.getNetworkInfo(), 2);
                tracker.setCustomVar(4, "os_version", Build.VERSION.RELEASE, 1);
                started = true;
            } catch (Exception e) {
                Log.e("statistics", "unable to start google analytics tracket", e);
            }
        }
    }
    
    public void stop() {
        if (started) {
            tracker.stop();
            started = false;
        }
    }
    
    @Override
    public void handleMessage(Message msg) {
        if (msg.what == PAGE_VIEW) {
            prepare();
            // msg.obj must be the page String, or the cast throws.
            tracker.trackPageView((String) msg.obj);
        } else if (msg.what == EVENT) {
            prepare();
            try {
                // Expects an Object[] of category, action, label and Integer value. A wrong shape
                // or a null value throws here, and the event is dropped.
                Object[] arr = (Object[]) msg.obj;
                String category = (String) arr[0];
                String action = (String) arr[1];
                String label = (String) arr[2];
                int value = (Integer) arr[3];
                tracker.trackEvent(category, action, label, value);
            } catch (Exception e) {
            }
        } else if (msg.what == SESSION_START) {
            // Only starts the tracker and records nothing itself.
            prepare();
        } else if (msg.what == SESSION_END) {
            stop();
        }
    }

}
