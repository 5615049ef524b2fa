/*
 * One test records a real-time tone, uploads it, and downloads the file to check its AMR framing.
 * It then plays the file through ExtensionApi and again straight through the SDK's PlayCallback.
 * The other test checks that destroying the activity releases the SDK only after initYunvaImSdk
 * has run. A single VoiceFileServer on a free port serves both tests, its address passed through
 * the SDK's system property. Each test launches its own AppActivity, which tearDown destroys along
 * with the recorded audio source. Game messages are read through GameScript, and SDK events are
 * read from ShadowLog by tag.
 */
package com.talrivan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.norletix.audio.Tones;
import com.quadatra.voice.lib.QuadaTraLib;
import com.quadatra.voice.lib.VoiceFileService;
import com.quadatra.voice.lib.interfaces.PlayCallback;
import com.quadatra.voice.server.VoiceFileServer;
import com.talrivan.extension.ExtensionApi;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AppActivity's voice jobs, as the game calls them, over the voice file server's stand-in; the
 * microphone hears a 440 Hz tone, in real time.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * Static and shared by every test in the class; port 0 lets the system choose a free port.
     */
    private static VoiceFileServer server;
    private ActivityController<AppActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new VoiceFileServer(0);
        server.start();
        System.setProperty(VoiceFileService.SERVER_PROPERTY, server.address());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property keeps later test classes from reaching a stopped server.
        System.clearProperty(VoiceFileService.SERVER_PROPERTY);
    }

    @After
    public void tearDown() {
        // controller is null when the test has already destroyed its activity, so it is not
        // destroyed twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Clearing the audio source keeps one test's microphone tone out of the next.
        ShadowAudioRecord.clearSource();
    }

    private AppActivity launch() {
        controller = Robolectric.buildActivity(AppActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return controller.get();
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static String urlOf(String voiceUrlMessage) {
        String code = voiceUrlMessage.substring(voiceUrlMessage.indexOf("\"code\":\"") + 8, voiceUrlMessage.lastIndexOf('"'));
        assertTrue(code, code.endsWith("#2019"));
        return code.substring(0, code.length() - 5);
    }

    @Test
    public void recordUploadAndPlayAVoiceMessage() throws Exception {
        AppActivity activity = launch();
        Tones.microphoneHears(12000);
        ExtensionApi.initYunvaImSdk("1001", false);
        // Init succeeding is seen only in the SDK's status log, as status 0.
        assertTrue(logged("messageCallback", "onStatus : 0"));

        // Without the three permissions, voiceStart returns false and requests them with request
        // code 2.
        assertFalse(ExtensionApi.voiceStart());
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(ExtensionApi.voiceStart());
        long recordEnd = System.currentTimeMillis() + 10000;
        // Recording goes on until 25 volume reports are logged or ten seconds pass, so the file
        // has enough frames for the checks below.
        while (ShadowLog.getLogsForTag("onVolumeLevel : ").size() < 25 && System.currentTimeMillis() < recordEnd) {
            Thread.sleep(20);
        }
        assertTrue(ExtensionApi.voiceStop());
        GameScript.await("voice_finish");
        // a peak of 12000 is level 6
        assertTrue(logged("onVolumeLevel : ", "level : 6"));

        ExtensionApi.voiceupload("", "room");
        String url = urlOf(GameScript.await("voice_url"));
        byte[] file;
        try (InputStream in = new URL(url).openStream()) {
            file = in.readAllBytes();
        }
        // The file must be the 6-byte AMR magic followed by whole 32-byte frames; any leftover
        // bytes make the length check below fail.
        assertArrayEquals("#!AMR\n".getBytes(), Arrays.copyOf(file, 6));
        int frames = (file.length - 6) / 32;
        assertEquals(6 + frames * 32, file.length);
        assertTrue("frames " + frames + " bytes " + file.length, frames >= 10);
        for (int i = 0; i < frames; i++) {
            // Bits 3 to 6 of each frame's first byte hold the AMR frame type, and type 7 is the
            // 12.2 kbit/s mode whose frames take 32 bytes.
            assertEquals(7, (file[6 + i * 32] >> 3) & 0x0f);
        }
        // A second upload must also report status 0, read from the second voice_url message.
        ExtensionApi.voiceupload("", "room");
        assertTrue(GameScript.await("voice_url", 2).contains("\"status\":0"));

        ExtensionApi.voicePlay(url);
        GameScript.await("voice_finishplay");
        // what the player's frames carried, as the SDK tells a PlayCallback
        List<Integer> levels = new CopyOnWriteArrayList<>();
        List<Float> seconds = new CopyOnWriteArrayList<>();
        // Plays the same URL straight through the SDK. onFinish adds -1 as the end marker that the
        // wait loop looks for.
        QuadaTraLib.getInstance().getVoiceFileService().startPlayVoiceByUrl(url, null, new PlayCallback() {
            public void onStart() {
            }

            public void onFinish() {
                levels.add(-1);
            }

            public void onError(int errcode, String msg) {
            }

            public void onVolume(int volume, float second) {
                levels.add(volume);
                seconds.add(second);
            }
        });
        long waitEnd = System.currentTimeMillis() + 10000;
        while (!levels.contains(-1) && System.currentTimeMillis() < waitEnd) {
            Thread.sleep(20);
        }
        // The list holds one onVolume per frame plus the -1 marker. Each frame lasts 20 ms, so 50
        // frames end at 1.0 s.
        assertEquals(frames + 1, levels.size());
        assertEquals(frames * 0.02f, seconds.get(seconds.size() - 1), 0.001f);
        // Only the second half of the frames is checked, and each level there must be at least 5.
        assertTrue(levels.subList(frames / 2, frames).stream().allMatch(level -> level >= 5));

        // A URL the server answers with 404 must make the player log onError.
        ExtensionApi.voicePlay(server.address() + "/voice/404/none.amr");
        long end = System.currentTimeMillis() + 5000;
        while (!logged("startPlayVoiceByUrl", "onError") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(logged("startPlayVoiceByUrl", "onError"));
        // After a 300 ms settle, only the first playback's voice_finishplay has reached the game;
        // neither the direct SDK play nor the failed play added another.
        assertEquals(1, GameScript.settle("voice_finishplay").size());
    }

    @Test
    public void destroyReleasesTheSdk() throws Exception {
        launch();
        controller.pause().stop().destroy();
        controller = null;
        // Destroying an activity whose SDK was never initialized logs no release.
        assertFalse(logged("commonlib", "QuadaTraLib release"));

        AppActivity activity = launch();
        ExtensionApi.initYunvaImSdk("1001", false);
        controller.pause().stop().destroy();
        controller = null;
        // Once initYunvaImSdk has run, destroying the activity releases the SDK.
        assertTrue(logged("commonlib", "QuadaTraLib release"));

        activity = launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ExtensionApi.voiceStart();
        // A new activity that never called init gets ERROR_NOT_INIT from voiceStart, even with
        // permissions granted.
        assertTrue(logged("onError", String.valueOf(VoiceFileService.ERROR_NOT_INIT)));
    }
}
