/*
 * Launches AppActivity under Robolectric, calls ExtensionApi entry points the way the game does,
 * and reads the replies from GameScript's named channels with await and settle. Device state is
 * set through Robolectric shadows for location, battery broadcasts, telephony, Wi-Fi, connectivity
 * and permissions, and a local HttpServer serves an APK download. Each test launches its own
 * activity. tearDown finishes the lifecycle unless the test already destroyed the activity and
 * nulled the controller.
 */
package com.talrivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;
import com.talrivan.extension.ExtensionApi;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * AppActivity's own jobs, called as the game calls them, through ExtensionApi; each result is
 * read where the game gets it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    /**
     * Kept so tearDown can pause, stop and destroy the activity; a test that does this itself sets
     * it to null so it is not repeated.
     */
    private ActivityController<AppActivity> controller;

    private AppActivity launch(Intent intent) {
        // setup() runs the activity through create, start, resume and visible before the test
        // touches it.
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        return controller.get();
    }

    private AppActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private static Location location() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(31.5);
        location.setLongitude(121.25);
        location.setAccuracy(8f);
        // A fixed time so it appears verbatim at the end of the expected location record.
        location.setTime(1700000000000L);
        return location;
    }

    @Test
    public void theDeepLinksRoomIdReachesTheGame() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("talrivan://open?roomid=42")));
        assertEquals("42", ExtensionApi.getRoomId());
        // newIntent delivers a second deep link to the running activity, and the room id changes
        // from 42 to 77.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("talrivan://open?roomid=77")));
        assertEquals("77", ExtensionApi.getRoomId());
    }

    @Test
    public void launchStartsAttributionWakeLockAndLocation() throws Exception {
        AppActivity activity = launch();

        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").get(0).msg.startsWith("startTracking"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Location started with no location known: -1, until one comes at the next interval.
        ExtensionApi.getLocation();
        // At launch no last known location exists, so the first report carries status -1.
        assertTrue(GameScript.await("location").contains("\"status\":-1"));
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location());
        // Idling the main looper two seconds lets the periodic location update run once with the
        // location now set, and the next report, awaited as the second on the channel, carries
        // status 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ExtensionApi.getLocation();
        assertTrue(GameScript.await("location", 2).contains("\"status\":1"));

        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity releases the wake lock taken at launch.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void getLocationSendsTheHashJoinedRecord() throws Exception {
        LocationManager manager = (LocationManager) ((Application) org.robolectric.RuntimeEnvironment.getApplication())
                .getSystemService(Context.LOCATION_SERVICE);
        // Set before launch, so the very first getLocation already has a fix.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location());
        launch();

        ExtensionApi.getLocation();
        String msg = GameScript.await("location");
        assertTrue(msg, msg.contains("\"status\":1"));
        // latitude, longitude, place, accuracy, nine address parts and AoiName (the stand-in has
        // no address), then the time, each with its '#' 
        assertTrue(msg, msg.contains("\"code\":\"31.5#121.25##8.0###########1700000000000#\""));
    }

    @Test
    public void getBatterySendsTheLevelAndUnregisters() throws Exception {
        AppActivity activity = launch();
        ExtensionApi.getBattery();
        // The battery broadcast goes out and the looper is idled so the receiver runs; 57 of scale
        // 100 is reported as 57.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 57).putExtra("scale", 100));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(GameScript.await("getBattery").contains("\"code\":\"57\""));
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 58));
        shadowOf(Looper.getMainLooper()).idle();
        // A second broadcast after the first report adds no message, which shows the receiver
        // unregistered itself.
        assertEquals(1, GameScript.settle("getBattery").size());
    }

    @Test
    public void getSignalStrengthSendsTheLevelAndStopsListening() throws Exception {
        AppActivity activity = launch();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        ExtensionApi.getSignalStrength();
        // getSignalStrength registers a telephony listener right away.
        assertNotNull(shadowOf(telephony).getListener());

        // Even with no cell strengths the report carries status 1.
        SignalStrength strength = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.emptyList()).build();
        shadowOf(telephony).setSignalStrength(strength);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(GameScript.await("getSignalStrength").contains("\"status\":1"));
        shadowOf(telephony).setSignalStrength(strength);
        shadowOf(Looper.getMainLooper()).idle();
        // A second strength change adds nothing, so the listener was removed after one report.
        assertEquals(1, GameScript.settle("getSignalStrength").size());
    }

    @Test
    public void getWifiStrengthReportsWhileConnectedOnly() throws Exception {
        AppActivity activity = launch();
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        // Without connection info the call returns 0 and posts no message on the getSignalStrength
        // channel, which Wi-Fi shares with cellular.
        assertEquals(0, ExtensionApi.getWifiStrength());
        assertTrue(GameScript.settle("getSignalStrength").isEmpty());

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("00:11:22:33:44:55");
        shadowOf(info).setRssi(-50);
        shadowOf(wifi).setConnectionInfo(info);
        int level = ExtensionApi.getWifiStrength();
        // An RSSI of -50 must map to a level from 0 to 3, and the same level is posted to the
        // game.
        assertTrue(level >= 0 && level <= 3);
        assertTrue(GameScript.await("getSignalStrength").contains("\"code\":\"" + level + "\""));
    }

    private static NetworkInfo network(int type, String subtypeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no subtype name, so it is set by reflection.
        ReflectionHelpers.setField(info, "mSubtypeName", subtypeName);
        return info;
    }

    @Test
    public void getNetTellsTheNetworkType() throws Exception {
        AppActivity activity = launch();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, ""));
        // With these inputs Wi-Fi gives 0, EDGE 1, HSPA 2, LTE 3 and no active network -1.
        assertEquals(0, ExtensionApi.getNet());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "EDGE"));
        assertEquals(1, ExtensionApi.getNet());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "HSPA"));
        assertEquals(2, ExtensionApi.getNet());
        shadowOf(cm).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, "LTE"));
        assertEquals(3, ExtensionApi.getNet());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(-1, ExtensionApi.getNet());
    }

    @Test
    public void downloadApkReportsProgressThenInstalls() throws Exception {
        AppActivity activity = launch();
        byte[] apk = new byte[5000];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/chunked.apk", exchange -> {
            // A response length of 0 makes HttpServer send chunked data with no Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.createContext("/game.apk", exchange -> {
            // A fixed length sends Content-Length 5000.
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        try {
            ExtensionApi.DownloadApk("http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk", "");
            // After the second message arrives, settle gathers all progress: status 1 first, code
            // 100 just before the end and status 2 last.
            GameScript.await("apkDownload", 2);
            List<String> progress = GameScript.settle("apkDownload");
            assertTrue(progress.get(0).contains("\"status\":1"));
            assertTrue(progress.get(progress.size() - 1).contains("\"status\":2"));
            assertTrue(progress.get(progress.size() - 2).contains("\"code\":\"100\""));
            Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The file is saved as updata.apk in the app's external files directory, and the
            // install intent points at it with the APK MIME type.
            assertEquals(new File(activity.getExternalFilesDir(null), "updata.apk").getPath(), install.getData().getPath());
            assertEquals(5000, new File(install.getData().getPath()).length());

            // With no size known the download is refused, and nothing is installed.
            ExtensionApi.DownloadApk("http://127.0.0.1:" + server.getAddress().getPort() + "/chunked.apk", "");
            // Without a known size the download ends with status -1; the awaited index counts on
            // past the earlier progress messages.
            assertTrue(GameScript.await("apkDownload", progress.size() + 1).contains("\"status\":-1"));
        } finally {
            server.stop(0);
        }
        ShadowLog.clear();
        // With the server stopped, a malformed URL fails at once and a well-formed URL fails on
        // connecting, each with status -1.
        ExtensionApi.DownloadApk("not a url", "");
        assertTrue(GameScript.await("apkDownload").contains("\"status\":-1"));
        ExtensionApi.DownloadApk("http://127.0.0.1:" + server.getAddress().getPort() + "/game.apk", "");
        assertTrue(GameScript.await("apkDownload", 2).contains("\"status\":-1"));
        GameScript.settle("apkDownload");
        // No failed download starts an install.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
    }

    @Test
    public void openUrlStartsAViewIntentFromTheGlThread() throws Exception {
        AppActivity activity = launch();
        ExtensionApi.OpenUrl("https://example.org/news");
        Intent intent = null;
        // OpenUrl starts the intent from another thread, so this polls up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && intent == null; i++) {
            Thread.sleep(20);
            intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        }
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.org/news", intent.getDataString());
    }

    @Test
    public void lineLoginSendsTheTokenOnSuccessOnly() throws Exception {
        AppActivity activity = launch();
        ExtensionApi.lineLogin("1234567");
        // lineLogin starts an activity for result, and the captured intent is used to feed results
        // back.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;

        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, new Intent().putExtra("response_code", "CANCEL"));
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        // Neither a cancel with a response code nor a cancel with no data posts a token.
        assertTrue(GameScript.settle("line_token").isEmpty());

        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("response_code", "SUCCESS")
                .putExtra("access_token", "token-1").putExtra("display_name", "Ann").putExtra("user_id", "U1"));
        assertTrue(GameScript.await("line_token").contains("\"code\":\"token-1\""));
    }

    @Test
    public void deviceIdIsSentOnceReadPhoneStateIsGranted() throws Exception {
        AppActivity activity = launch();
        ExtensionApi.getDeviceId();
        // Request code 1 is the phone-state request; code 2 answers the voice permissions below.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] permission = {Manifest.permission.READ_PHONE_STATE};
        activity.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial reports status 0 on type_device.
        assertTrue(GameScript.await("type_device").contains("\"status\":0"));

        // The permission is granted on the application before the callback, so the device id can
        // be read and sent as the second message.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        activity.onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        String msg = GameScript.await("type_device", 2);
        assertTrue(msg, msg.contains("\"status\":1") && msg.contains("356938035643809"));
    }

    @Test
    public void voicePermissionsAnswerFailsOnlyWhenOneIsDenied() throws Exception {
        AppActivity activity = launch();
        String[] voice = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(2, voice, new int[]{granted, granted, granted});
        // All three granted posts nothing; a single denial posts status 0.
        assertTrue(GameScript.settle("type_device").isEmpty());
        activity.onRequestPermissionsResult(2, voice, new int[]{granted, PackageManager.PERMISSION_DENIED, granted});
        assertTrue(GameScript.await("type_device").contains("\"status\":0"));
    }

    @Test
    public void sendErrorReportsToAnalytics() {
        launch();
        ExtensionApi.sendError("TypeError: x is undefined");
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Umeng")) {
            // |= keeps the flag set once any log line under the tag matches.
            reported |= item.msg.equals("reportError TypeError: x is undefined");
        }
        assertTrue(reported);
    }
}
