// Stands in for the Alipay demo's BaseHelper: its message dialog and its log line.
package com.alipay.android.appDemo4;

import android.app.Activity;
import android.app.AlertDialog;
import android.util.Log;

public class BaseHelper {
    public static void showDialog(Activity context, String title, String text, int icon) {
        new AlertDialog.Builder(context).setIcon(icon).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void log(String tag, String info) {
        Log.i(tag, info);
    }
}
