/*
 * Thin wrappers over android.util.Log that tag every billing log line with "VPay".
 */
package com.renbetor.vframework.vpay;

import android.util.Log;

public class VPayLog {
    private static final String TAG = "VPay";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
