/*
 * Application class that starts the push service on launch and broadcasts a push-start action
 * tagged with the package name. In debug builds it also loads mapi debug overrides from private
 * preferences. It registers itself as an account listener and posts an "open" device-info event.
 * getService hooks it in as the dismiss-token listener on the first DefaultMApiService returned
 * for "mapi". When a token is dismissed it logs out, reopens the home deep link and shows a toast.
 * An account change to id 0 clears WebView cookies.
 */
package com.dianping.t.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.dianping.accountservice.AccountListener;
import com.dianping.accountservice.AccountService;
import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.impl.DefaultMApiService;
import com.dianping.dataservice.mapi.impl.DismissTokenListener;
import com.dianping.pushservice.Push;
import com.dianping.statistics.StatisticsService;
import com.dianping.util.device.DeviceUtil;

public class TuanApplication extends DPApplication implements DismissTokenListener, AccountListener {

    private StatisticsService pushStatisticsService;

    // The dismiss-token listener is registered on the mapi service only once.
    private boolean dismissTokenSet = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Push
        Push.startPushService(this);
        Intent intent = new Intent("com.dianping.action.PUSH_START");
        intent.putExtra("pushTag", getPackageName());
        sendBroadcast(intent);

        if (Environment.isDebug()) {
            MApiDebugAgent mApiDebugAgent = (MApiDebugAgent) getService("mapi_debug");
            SharedPreferences preferences = getSharedPreferences("com.dianping.t.mapidebugagent", MODE_PRIVATE);
            // Each override is passed as null when its preference was never stored.
            mApiDebugAgent.setSwitchDomain(preferences.getString("setSwitchDomain", null));
            mApiDebugAgent.setPayDomain(preferences.getString("setPayDomain", null));
            mApiDebugAgent.setPushHost(preferences.getString("setPushHost", null));
            mApiDebugAgent.setPushServerIP(preferences.getString("setPushServerIP", null));
        }

        accountService().addListener(this);
        postCxInfo("open");
    }

    /**
     * Fire-and-forget: every callback is empty, so the response and any failure are ignored.
     */
    private void postCxInfo(String eventName) {
        MApiRequest req = BasicMApiRequest.mapiPost("http://cd.api.example/deviceinfo.bin",
                "deviceinfo", DeviceUtil.cxInfo(eventName));
        mapiService().exec(req, new MApiRequestHandler() {

            @Override
            public void onRequestStart(MApiRequest request) {
            }

            @Override
            public void onRequestProgress(MApiRequest request, int currentLength, int totalLength) {
            }

            @Override
            public void onRequestFinish(MApiRequest request, MApiResponse response) {
            }

            @Override
            public void onRequestFailed(MApiRequest request, MApiResponse response) {
            }

        });
    }

    @Override
    public Object getService(String name) {
        Object service = super.getService(name);
        // The flag makes the listener attach once, on whichever lookup of "mapi" first returns a
        // DefaultMApiService. Lookups of other services pass through untouched.
        if (!dismissTokenSet && "mapi".equals(name) && service instanceof DefaultMApiService) {
            ((DefaultMApiService) service).setDismissTokenListener(this);
            dismissTokenSet = true;
        }
        return service;
    }

    public StatisticsService pushStatisticsService() {
        // Cached after the first non-null lookup. A null result is looked up again on the next
        // call.
        if (pushStatisticsService == null) {
            pushStatisticsService = (StatisticsService) getService("push_statistics");
        }
        return pushStatisticsService;
    }

    public static TuanApplication tuanInstance() {
        return (TuanApplication) instance();
    }

    @Override
    public void onDismissToken() {
        ((AccountService) getService("account")).logout();
        // The explicit package keeps the home link inside this app. NEW_TASK is needed because the
        // start comes from the application context, and CLEAR_TOP drops activities above an
        // existing home.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://home"));
        i.setPackage(getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        // The toast tells the user the account is abnormal and asks them to log in again.
        Toast.makeText(this, "你的账户异常，请重新登陆", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Asks the VM to run pending finalizers so objects awaiting finalization can release
        // memory.
        System.runFinalization();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // onTerminate is only called on emulated processes, so real devices never reach this
        // removal.
        accountService().removeListener(this);
    }

    @Override
    public void onAccountChanged(AccountService sender) {
        // Id 0 is treated as signed out. The sync manager is created first because older WebView
        // versions require it before CookieManager is used.
        if (sender.id() == 0) {
            CookieSyncManager.createInstance(this);
            CookieManager.getInstance().removeAllCookie();
        }
    }

    @Override
    public void onProfileChanged(AccountService sender) {
    }
}
