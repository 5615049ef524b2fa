/*
 * Stand-in for Umeng's analytics SDK (its service is not rebuilt here): each call is logged under
 * the tag "Umeng".
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
    private static final String TAG = "Umeng";

    public static void setCatchUncaughtExceptions(boolean enabled) {
        Log.i(TAG, "catchUncaughtExceptions " + enabled);
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getSimpleName());
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void reportError(Context context, String error) {
        Log.i(TAG, "reportError " + error);
    }
}
