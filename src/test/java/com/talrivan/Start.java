/*
 * Has no assertions, so a failure shows only as an exception or as GameScript's AssertionError
 * after its ten-second wait. The voice steps must run in a fixed order: init, grant permissions,
 * start, stop, upload, play. Each later step waits for the game message that ends the step before
 * it, so the upload has a finished recording and playback has the URL the upload returned. What
 * the game received is printed only after the activity has been destroyed.
 */
package com.talrivan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.norletix.audio.Tones;
import com.quadatra.voice.lib.VoiceFileService;
import com.quadatra.voice.server.VoiceFileServer;
import com.talrivan.extension.ExtensionApi;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the program: AppActivity launched under Robolectric with the stand-ins of stubs/, a deep
 * link, a device location and a microphone that hears a tone, and the voice file server (unless
 * -Dquadatra.voice.server names one). It then calls what the game script calls, through
 * ExtensionApi, and prints what the game script receives. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        VoiceFileServer server = null;
        // The run starts its own server only when no server address is already set. That server is
        // kept in server so that only a server started here is stopped at the end.
        if (System.getProperty(VoiceFileService.SERVER_PROPERTY) == null) {
            server = new VoiceFileServer(Integer.getInteger("quadatra.voice.port", 8765));
            server.start();
            // The address goes into the system property before AppActivity is launched, so the
            // voice SDK sees it from the start.
            System.setProperty(VoiceFileService.SERVER_PROPERTY, server.address());
        }
        System.out.println("voice file server: " + System.getProperty(VoiceFileService.SERVER_PROPERTY));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.23);
        location.setLongitude(121.47);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        Tones.microphoneHears(10000);

        // setup() takes the activity through create, start and resume, and the view intent's
        // roomid=42 is what getRoomId is then asked for.
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("talrivan://open?roomid=42"))).setup();
        AppActivity activity = controller.get();
        System.out.println("launched AppActivity, getRoomId -> " + ExtensionApi.getRoomId());
        // The active network is set only after launch, so getNet and getWifiStrength read a
        // connected wifi network.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        System.out.println("getNet -> " + ExtensionApi.getNet());
        System.out.println("getWifiStrength -> " + ExtensionApi.getWifiStrength());
        ExtensionApi.getBattery();
        // getBattery runs before the broadcast is sent, and idling the main looper delivers the
        // queued ACTION_BATTERY_CHANGED (level 80 of scale 100) before the run moves on.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        shadowOf(Looper.getMainLooper()).idle();
        ExtensionApi.getLocation();
        ExtensionApi.sendError("script error at main.js:1");

        ExtensionApi.initYunvaImSdk("1001", false);
        // Permissions are granted after init and before voiceStart; VoiceTest shows voiceStart
        // returning false while they are missing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("voiceStart -> " + ExtensionApi.voiceStart());
        // One second of recording gives the upload real audio to send.
        Thread.sleep(1000);
        ExtensionApi.voiceStop();
        GameScript.await("voice_finish");
        ExtensionApi.voiceupload("", "42");
        String url = GameScript.await("voice_url");
        url = url.substring(url.indexOf("\"code\":\"") + 8, url.indexOf("#2019"));
        ExtensionApi.voicePlay(url);
        GameScript.await("voice_finishplay");
        controller.pause().stop().destroy();

        System.out.println("the game script received:");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG)) {
            System.out.println("  " + item.msg);
        }
        if (server != null) {
            server.stop();
        }
    }
}
