package com.dianping.t.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The spinner dialog that the screens show while they wait (e.g. while locating): an
 * indeterminate spinner with its message, cancelled by the back key but not by a touch outside.
 */
public class BeautifulProgressDialog extends ProgressDialog {

    public BeautifulProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }
}
