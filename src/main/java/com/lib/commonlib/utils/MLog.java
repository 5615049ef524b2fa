/*
 * Forwards info, debug and error messages to Logcat with no filtering; one error overload also
 * logs a Throwable's stack trace.
 */
package com.lib.commonlib.utils;

import android.util.Log;

/**
 * The library's log, over android.util.Log under one tag.
 */
public class MLog {
    private static final String TAG = "commonlib";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }
}
