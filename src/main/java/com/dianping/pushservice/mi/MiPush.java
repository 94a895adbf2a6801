/*
 * Registers the app with the MiPush SDK, reports the resulting registration ID to the server
 * together with the account token, and turns incoming push messages into notifications or view
 * intents. start initializes the client, and CallbackImpl.onInitializeResult then sends the ID
 * through sendMiRegID and stores it. State is shared through the "mipush" SharedPreferences:
 * "reg_id" holds the last ID, and a boolean keyed by the ID's hashCode records whether the server
 * accepted it. rebindRegIDWithToken clears that flag and resends. sendMiRegID holds the request
 * back on the main looper until a dpid is available.
 */
package com.dianping.pushservice.mi;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiFormInputStream;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.impl.DefaultMApiService;
import com.dianping.pushservice.PushNotificationHelper;
import com.dianping.util.Log;
import com.xiaomi.mipush.sdk.Constants;
import com.xiaomi.mipush.sdk.ErrorCode;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MiPush {

    static {
        Constants.useOfficial();
    }

    public final static String APP_ID = "YOUR_MIPUSH_APP_ID";
    public final static String APP_KEY = "YOUR_MIPUSH_APP_KEY";
    protected static final String TAG = "MiPush";
    private static boolean isStarted = false;

    /**
     * Returns true only when MiPushClient.initialize was called. It returns false when
     * getRunningServices gives null, or when a running service lives in this pid under the package
     * name plus ":mipushservice". isStarted is not set here; it becomes true only in the callback.
     */
    public static boolean start(Context context) {
        if (context == null)
            throw new RuntimeException("context can't be null");

        boolean shouldInit = true;

        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));

        // 1000 is the maximum number of running services the system returns.
        List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(1000);
        if (infos != null) {
            // Skip initialization when running inside the mipush service process
            for (ActivityManager.RunningServiceInfo info : infos) {
                if (info.pid == android.os.Process.myPid() && (context.getPackageName() + ":mipushservice").equals(info.process)) {
                    shouldInit = false;
                }
            }
            if (shouldInit) {
                // The callback keeps the application context, which it later uses to read
                // preferences and start activities.
                MiPushClient.initialize(context, APP_ID, APP_KEY, new CallbackImpl(context.getApplicationContext()));
                return true;
            }
        }

        return false;

    }

    /**
     * Only the started flag is cleared. "reg_id" and the per-ID success flag stay stored, so a
     * later init that yields the same ID will not resend it.
     */
    public static void stop(Context context) {
        MiPushClient.unregisterPush(context);
        isStarted = false;
    }

    private static class CallbackImpl extends MiPushClient.MiPushClientCallback {

        private Context appContext;

        public CallbackImpl(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public void onInitializeResult(long code, String reason, String regID) {
            // Success needs both the SUCCESS code and a non-empty ID; otherwise only the reason is
            // logged and isStarted is left as it was.
            if (code == ErrorCode.SUCCESS && !TextUtils.isEmpty(regID)) {
                Log.d(TAG, "onInitializeResult is successed. " + regID);
                // The ID is sent only if its success flag is not already true. The token is read
                // from the account service at the time of the callback.
                if (!isSendUpdateMipushRequestSuccess(appContext, regID))
                    sendMiRegID(regID,DPApplication.instance().accountService().token());
                // The stored ID is written only when it differs from the one already saved.
                if (!regID.equals(regID(appContext)))
                    saveRegID(appContext, regID);
                isStarted = true;
            } else {
                Log.d(TAG, "onInitializeResult is failed. " + reason);
            }
        }

        @Override
        public void onSubscribeResult(long code, String reason, String topic) {
        }

        @Override
        public void onUnsubscribeResult(long code, String reason, String topic) {
        }

        /**
         * content must be a JSON object, otherwise the exception is only logged. If the SDK has
         * not shown a notification, one is built when title or description is non-empty. If it
         * has, a non-empty "url" is opened. Any other case, for example hasNotified false with
         * both texts empty, does nothing.
         */
        @Override
        public void onReceiveMessage(String content, String alias, String topic, boolean hasNotified) {
            try {
                JSONObject json = new JSONObject(content);
                String url = json.optString("url");
                if (!hasNotified) {
                    if (!TextUtils.isEmpty(json.optString("title")) || !TextUtils.isEmpty(json.optString("description"))) {
                        PushNotificationHelper.intance(appContext).showNotification(miJsonObj2DpJsonString(json));
                    }
                } else if (!TextUtils.isEmpty(url)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK is required because the activity is started from the application
                    // context rather than an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                }
            } catch (JSONException e) {
                Log.d(TAG, "content is not a JSONObject " + e.getLocalizedMessage());
            }

        }

        @Override
        public void onCommandResult(String command, long resultCode, String reason,
                                    List<String> params) {
        }

        /**
         * Maps msgId, title, description, url and pushId to the short keys d, t, c, a and p, and
         * tags the result with MI_PUSH under "y". optString gives "" for missing keys, and a
         * JSONException leaves whatever was put so far.
         */
        private String miJsonObj2DpJsonString(JSONObject jsonObj) {
            JSONObject json = new JSONObject();
            try {
                json.put("d", jsonObj.optString("msgId"));
                json.put("t", jsonObj.optString("title"));
                json.put("c", jsonObj.optString("description"));
                json.put("a", jsonObj.optString("url"));
                json.put("p", jsonObj.optString("pushId"));
                json.put("y", MI_PUSH);
            } catch (JSONException e) {
            }
            return json.toString();
        }
    }


    private static final String MI_PUSH = "2";

    public static boolean isStarted() {
        return isStarted;
    }

    /**
     * Does nothing when no ID is stored. The flag is reset to false before sending, so if this
     * request fails the next successful init sends the ID again.
     */
    public static void rebindRegIDWithToken(Context context, String token) {
        String regID = regID(context);
        if (!TextUtils.isEmpty(regID)) {
            context.getSharedPreferences("mipush", Context.MODE_PRIVATE)
                    .edit().putBoolean(String.valueOf(regID.hashCode()), false).commit();
            sendMiRegID(regID, token);
        }
    }

    private static void sendMiRegID(final String regID,final String token) {

        Log.d(TAG, "start send updatemipush.bin request... " + regID);

        // The POST body carries the form fields "regid" and "token", and caching is disabled for
        // the request.
        MApiFormInputStream form = new MApiFormInputStream("regid", regID, "token", token);
        final MApiRequest request =
                new BasicMApiRequest("http://m.api.service.example/updatemipush.bin", "POST", form, CacheType.DISABLED, true, null);

        final MApiRequestHandler handler = new MApiRequestHandler() {
            @Override
            public void onRequestStart(MApiRequest req) {
            }

            @Override
            public void onRequestProgress(MApiRequest req, int currentSize, int totalSize) {
            }

            @Override
            public void onRequestFinish(MApiRequest req, MApiResponse resp) {
                // Only a DPObject of class "SuccessMsg" counts as success. The flag key is the
                // decimal hashCode of the ID; for "abc" that is 97·961 + 98·31 + 99 = 96354,
                // giving key "96354".
                if ((resp.result() instanceof DPObject) && ((DPObject) resp.result()).isClass("SuccessMsg")) {
                    DPApplication.instance().getSharedPreferences("mipush", Context.MODE_PRIVATE)
                            .edit().putBoolean(String.valueOf(regID.hashCode()), true).commit();
                    Log.d(TAG, "successed send Mi push regId:" + regID);
                } else {
                    // For a failed result, the reason is the DPObject's "Content" string, or
                    // "unknown" when the result is not a DPObject.
                    String reason = "unknown";
                    if (resp.result() instanceof DPObject)
                        reason = ((DPObject) resp.result()).getString("Content");
                    Log.d(TAG, "onRequestFinish:failed send Mi push regId:" + regID + " reason:" + reason);
                }
            }

            @Override
            public void onRequestFailed(MApiRequest req, MApiResponse resp) {
                String reason = "unknown";
                if (resp.result() instanceof DPObject)
                    reason = ((DPObject) resp.result()).getString("Content");
                Log.d(TAG, "onRequestFailed:failed send Mi push regId:" + regID + " reason:" + reason + " statusCode:" + resp.statusCode());
            }
        };
        // The same Runnable re-posts itself with this, so count survives between runs.
        Handler h = new Handler(Looper.getMainLooper());
        // Wait for a dpid before sending; after more than 20 retries send anyway
        h.post(new Runnable() {
            int count = 0;

            @Override
            public void run() {
                Log.d(TAG, "count = " + count);
                // Each run that finds no dpid increments count and retries 500 ms later. Run 22
                // sees count 21 and sends without a dpid, about 21 × 500 = 10.5 s after the first
                // post.
                if (count > 20) {
                    DPApplication.instance().mapiService().exec(request, handler);
                } else {
                    String dpid = null;
                    // The "mapi_original" service is preferred; "mapi" is consulted only when the
                    // first is not a DefaultMApiService, and dpid stays null if neither is.
                    Object o = DPApplication.instance().getService("mapi_original");
                    if (o instanceof DefaultMApiService) {
                        dpid = ((DefaultMApiService) o).getDpid();
                    } else {
                        o = DPApplication.instance().getService("mapi");
                        if (o instanceof DefaultMApiService) {
                            dpid = ((DefaultMApiService) o).getDpid();
                        }
                    }
                    if (dpid == null) {
                        count++;
                        h.postDelayed(this, 500);
                    } else {
                        DPApplication.instance().mapiService().exec(request, handler);
                    }
                    // This is logged on every polling run, including the one that sends.
                    Log.d(TAG, "dpid=" + dpid);
                }
            }
        });
    }

    /**
     * Returns false for a null or empty ID; otherwise returns the stored flag, which defaults to
     * false.
     */
    public static boolean isSendUpdateMipushRequestSuccess(Context context, String regID) {
        boolean result = false;
        if (!TextUtils.isEmpty(regID))
            result = context.getSharedPreferences("mipush",
                    Context.MODE_PRIVATE).getBoolean(String.valueOf(regID.hashCode()), false);
        return result;
    }

    public static void saveRegID(Context context, String regID) {
        context.getSharedPreferences("mipush",
                Context.MODE_PRIVATE).edit().putString("reg_id", regID).commit();
    }

    /**
     * Returns null when no ID has been saved.
     */
    public static String regID(Context context) {
        return context.getSharedPreferences("mipush",
                Context.MODE_PRIVATE).getString("reg_id", null);
    }

}
