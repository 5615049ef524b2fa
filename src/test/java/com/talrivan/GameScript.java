package com.talrivan;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * What the game script received: the scripts evalString ran, read from the stand-in's log.
 */
public class GameScript {

    public static List<String> received(String type) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            if (item.msg.contains("type:\"" + type + "\"")) {
                found.add(item.msg);
            }
        }
        return found;
    }

    /**
     * Waits up to ten seconds for count messages of type; returns the last one, or fails.
     */
    public static String await(String type, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            List<String> found = received(type);
            if (found.size() >= count) {
                return found.get(count - 1);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the game got no " + type + " message #" + count + "; it got " + ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG));
    }

    public static String await(String type) throws InterruptedException {
        return await(type, 1);
    }

    /**
     * Lets the GL thread run what is queued, then returns what the game got of type.
     */
    public static List<String> settle(String type) throws InterruptedException {
        Thread.sleep(300);
        return received(type);
    }
}
