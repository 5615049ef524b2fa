/*
 * Stand-in for the cocos2d-x script bridge: there is no script engine here, so each script that
 * the game would run is logged under the tag "GameScript", which shows what the game received.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "GameScript";

    public static int evalString(String value) {
        Log.i(TAG, value);
        return 0;
    }
}
