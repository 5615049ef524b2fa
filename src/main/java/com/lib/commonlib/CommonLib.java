package com.lib.commonlib;

import android.content.Context;

/**
 * Holds the application context for the library's classes; QuadaTraLib.init sets it.
 */
public class CommonLib {
    private static final CommonLib instance = new CommonLib();
    private Context context;

    public static CommonLib getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
