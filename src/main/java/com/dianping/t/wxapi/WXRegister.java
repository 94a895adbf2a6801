/*
 * A broadcast receiver that registers the app with WeChat again whenever it receives any
 * broadcast.
 */
package com.dianping.t.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 收到广播时将应用注册到微信。
 */
public class WXRegister extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        WXHelper.registerApp(context);
    }
}
