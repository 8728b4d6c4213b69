package com.renleTia.intelliClock.util;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log. i and e log under a fixed tag.
 */
public class LogUtil {

    private static final String TAG = "LogUtil";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
