/*
 * Stand-in for the AppsFlyer attribution SDK (ad attribution is not rebuilt here): startTracking
 * only logs that tracking started, under the tag "AppsFlyer".
 */
package com.appsflyer;

import android.app.Application;
import android.util.Log;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void startTracking(Application application, String devKey) {
        Log.i("AppsFlyer", "startTracking " + application.getPackageName() + " " + devKey);
    }
}
