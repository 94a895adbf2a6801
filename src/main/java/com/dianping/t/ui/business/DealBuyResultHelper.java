package com.dianping.t.ui.business;

import android.content.Intent;
import android.net.Uri;

/**
 * Where the app goes once a purchase is done: the screen that set it last (a deal list sets the
 * home screen), else home.
 */
public class DealBuyResultHelper {
    private static DealBuyResultHelper instance;
    private Intent intentAfterBuy;

    public static synchronized DealBuyResultHelper instance() {
        if (instance == null)
            instance = new DealBuyResultHelper();
        return instance;
    }

    public void setIntentAfterBuy(Intent intent) {
        intentAfterBuy = intent;
    }

    public Intent getIntentAfterBuy() {
        if (intentAfterBuy != null)
            return intentAfterBuy;
        Intent home = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://home"));
        home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return home;
    }
}
