/*
 * A plain Dialog that only records whether the main app is installed and an operation URL; the
 * shorter constructor stores an empty URL.
 */
package com.dianping.t.wxapi;

import android.app.Dialog;
import android.content.Context;

public class MainAppOperationDialog extends Dialog {

    private String operationUrl;
    private boolean isMainAppInstalled;

    public MainAppOperationDialog(Context context, boolean isMainAppInstalled) {
        this(context, isMainAppInstalled, "");
    }

    public MainAppOperationDialog(Context context, boolean isMainAppInstalled, String operationUrl) {
        super(context);
        this.isMainAppInstalled = isMainAppInstalled;
        this.operationUrl = operationUrl;
    }
}
