// Stands in for the UnionPay plugin's Utils: the package name of the app that calls the plugin.
package com.unionpay.upomp.bypay.util;

public class Utils {
    static String packageName;

    public static void setPackageName(String name) {
        packageName = name;
    }
}
