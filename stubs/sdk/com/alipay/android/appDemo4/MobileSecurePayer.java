// Stands in for the Alipay demo's MobileSecurePayer: no Alipay client runs here, so every payment
// comes back as cancelled by the user (status 6001), posted on the caller's Handler with the
// caller's message code. Only a test may set paid, to reach the paid branch (status 9000).
package com.alipay.android.appDemo4;

import android.app.Activity;
import android.os.Handler;

public class MobileSecurePayer {
    public static boolean paid;

    public boolean pay(String orderInfo, Handler handler, int what, Activity activity) {
        String result = paid ? "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}"
                : "resultStatus={6001};memo={操作已经取消。};result={}";
        handler.obtainMessage(what, result).sendToTarget();
        return true;
    }
}
