package com.talrivan.extension;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import com.linecorp.linesdk.auth.LineLoginApi;
import com.talrivan.AppActivity;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

/**
 * The game script's way into the activity: it calls these static methods, and hears back through
 * callBackOnGLThread, which runs its callback function on the GL thread.
 */
public class ExtensionApi {
    /**
     * The request code AppActivity takes for a LINE login's result and for the device id.
     */
    private static final int REQUEST_CODE = 1;

    public static AppActivity appActivity;

    /**
     * msg is a script object literal as AppActivity.bindMsg makes it.
     */
    public static void callBackOnGLThread(final String msg) {
        appActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Cocos2dxJavascriptJavaBridge.evalString("cc.NativeCallback(" + msg + ")");
            }
        });
    }

    public static void initYunvaImSdk(String appid, boolean istest) {
        appActivity.initYunvaImSdk(appid, istest);
    }

    public static boolean voiceStart() {
        return appActivity.voiceStart();
    }

    public static boolean voiceStop() {
        return appActivity.voiceStop();
    }

    public static void voiceupload(String path, String roomID) {
        appActivity.voiceupload(path, roomID);
    }

    public static void voicePlay(String url) {
        appActivity.voicePlay(url);
    }

    public static void yayaLogin(String uid, String unick) {
        appActivity.yayaLogin(uid, unick);
    }

    public static void sendError(String error) {
        appActivity.sendError(error);
    }

    public static void getBattery() {
        appActivity.getBattery();
    }

    public static void getSignalStrength() {
        appActivity.getSignalStrength();
    }

    public static int getWifiStrength() {
        return appActivity.getWifiStrength();
    }

    public static int getNet() {
        return appActivity.getNet();
    }

    /**
     * The roomid of the link that launched or last reopened the game.
     */
    public static String getRoomId() {
        return AppActivity.roomid;
    }

    public static void getLocation() {
        appActivity.getLocation();
    }

    public static void DownloadApk(String url, String savePath) {
        appActivity.DownloadApk(url, savePath);
    }

    public static void OpenUrl(String url) {
        appActivity.OpenUrl(url);
    }

    /**
     * Starts a LINE login; its result reaches AppActivity.onActivityResult, which sends line_token.
     */
    public static void lineLogin(String channelId) {
        appActivity.startActivityForResult(LineLoginApi.getLoginIntent(appActivity, channelId), REQUEST_CODE);
    }

    /**
     * Asks for READ_PHONE_STATE; AppActivity.onRequestPermissionsResult sends type_device.
     */
    public static void getDeviceId() {
        ActivityCompat.requestPermissions(appActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE);
    }
}
