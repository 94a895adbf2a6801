// Stands in for the Xiaomi push SDK's MiPushClient: initialize registers the app on this machine
// (one lasting registration id per app id) and hands the id back through the callback on the main
// thread; it delivers only the messages put in through deliver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

public class MiPushClient {
    public static abstract class MiPushClientCallback {
        public abstract void onInitializeResult(long code, String reason, String regID);

        public abstract void onSubscribeResult(long code, String reason, String topic);

        public abstract void onUnsubscribeResult(long code, String reason, String topic);

        public abstract void onReceiveMessage(String content, String alias, String topic, boolean hasNotified);

        public abstract void onCommandResult(String command, long resultCode, String reason, List<String> params);
    }

    private static MiPushClientCallback callback;

    public static void initialize(Context context, String appId, String appKey, final MiPushClientCallback cb) {
        SharedPreferences prefs = context.getSharedPreferences("mipush_client", Context.MODE_PRIVATE);
        String id = prefs.getString(appId, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(appId, id).commit();
        }
        callback = cb;
        final String regID = id;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                cb.onInitializeResult(ErrorCode.SUCCESS, null, regID);
            }
        });
    }

    public static void unregisterPush(Context context) {
        context.getSharedPreferences("mipush_client", Context.MODE_PRIVATE).edit().clear().commit();
        callback = null;
    }

    /** Hands a message to the registered app, as the push server would; false when none is registered. */
    public static boolean deliver(String content, String alias, String topic, boolean hasNotified) {
        if (callback == null)
            return false;
        callback.onReceiveMessage(content, alias, topic, hasNotified);
        return true;
    }
}
