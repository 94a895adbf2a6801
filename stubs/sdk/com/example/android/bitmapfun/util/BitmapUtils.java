// Stands in for the BitmapFun sample's Utils: the platform version check its callers use.
package com.example.android.bitmapfun.util;

import android.os.Build;

public class BitmapUtils {
    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }
}
