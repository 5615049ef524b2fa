/*
 * Runs the same round trips through both JNI bindings, then echo cancellation, voice detection and
 * resampling through SmartCodecJni. CodecManager is one shared instance, so init reconfigures it
 * each time. Each use releases it in finally, so the next test starts over. Decoded audio is
 * checked by the frequency and peak of its second half, after codec start-up.
 */
package com.norletix.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cloud.audio.CloudCodecJni;
import com.norletix.audio.base.OpenslEs;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.handler.AudioCodecImpl;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.smart.audio.SmartCodecJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The codecs and processing of the native library, through CodecManager and AudioCodecImpl.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeCodecTest {

    /**
     * Capture and send use the same rate. aecLoopCount is 1 at 8000 Hz and 2 at 16000 Hz.
     */
    private static CodecManager init(CodecJni jni, int rate) {
        CodecParam param = new CodecParam();
        param.sampleSizeInHz = rate;
        param.sendSampleSizeInHz = rate;
        param.aecLoopCount = rate / 8000;
        CodecManager manager = CodecManager.getInstance();
        manager.setCodecParam(param);
        manager.setCodecJni(jni);
        manager.setJniSoName(OpenslEs.LIBRARY_NAME);
        manager.init();
        return manager;
    }

    private static void roundTrips(CodecJni jni) {
        CodecManager manager = init(jni, 8000);
        try {
            // Handlers are opened and looked up by the name given here. Encoding and decoding use
            // separate handlers under the same name.
            manager.openEncodeHandler("amr", 0, 20);
            manager.openDecodeHandler("amr", 0);
            short[] tone = Tones.tone(3200, 8000, 440, 8000);
            byte[] amr = new byte[1024];
            short[] decoded = new short[3200];
            int got = 0;
            for (int block = 0; block < 10; block++) {
                short[] pcm = java.util.Arrays.copyOfRange(tone, block * 320, block * 320 + 320);
                int bytes = manager.encode("amr", pcm, amr);
                assertEquals(64, bytes);
                // Bits 3 to 6 of a frame's first byte are its frame type. Finding type 7 at bytes
                // 0 and 32 shows 320 samples became two 32-byte frames.
                assertEquals(7, (amr[0] >> 3) & 0x0f);
                assertEquals(7, (amr[32] >> 3) & 0x0f);
                short[] out = new short[320];
                assertEquals(320, manager.decode("amr", java.util.Arrays.copyOf(amr, bytes), out));
                System.arraycopy(out, 0, decoded, got, 320);
                got += 320;
            }
            // Only samples 1600 to 3200 are measured, so codec start-up is skipped. The tone must
            // come back within 30 Hz of 440 and with a peak above 3000 of the 8000 put in.
            assertEquals(440, Tones.frequency(decoded, 1600, 3200, 8000), 30);
            assertTrue(Tones.peak(decoded, 1600, 3200) > 3000);

            manager.openEncodeHandler("opus", 1, 20);
            manager.openDecodeHandler("opus", 1);
            byte[] packet = new byte[1500];
            short[] opus = new short[3200];
            int bytes = 0;
            for (int block = 0; block < 10; block++) {
                bytes = manager.encode("opus", java.util.Arrays.copyOfRange(tone, block * 320, block * 320 + 320), packet);
                assertTrue(bytes > 0);
                // The output array holds 960 samples, but each packet must decode to exactly 320.
                short[] out = new short[960];
                assertEquals(320, manager.decode("opus", java.util.Arrays.copyOf(packet, bytes), out));
                System.arraycopy(out, 0, opus, block * 320, 320);
            }
            assertEquals(440, Tones.frequency(opus, 1600, 3200, 8000), 30);

            // A name with no open handler gives -1 for both directions, as does "amr" once its
            // encoder is closed.
            assertEquals(-1, manager.encode("never opened", tone, amr));
            assertEquals(-1, manager.decode("never opened", amr, decoded));
            manager.closeEncodeHandler("amr");
            assertEquals(-1, manager.encode("amr", tone, amr));
        } finally {
            manager.release();
        }

        manager = init(jni, 16000);
        try {
            manager.openEncodeHandler("wb", 4, 20);
            manager.openDecodeHandler("wb", 4);
            short[] tone = Tones.tone(6400, 16000, 440, 8000);
            short[] decoded = new short[6400];
            byte[] amr = new byte[1024];
            for (int block = 0; block < 10; block++) {
                int bytes = manager.encode("wb", java.util.Arrays.copyOfRange(tone, block * 640, block * 640 + 640), amr, 0);
                // two frames of mode 4: a TOC byte and 40 bytes each
                assertEquals(82, bytes);
                short[] out = new short[640];
                assertEquals(640, manager.decode("wb", java.util.Arrays.copyOf(amr, bytes), out));
                System.arraycopy(out, 0, decoded, block * 640, 640);
            }
            assertEquals(440, Tones.frequency(decoded, 3200, 6400, 16000), 30);

            manager.openEncodeHandler("aac", 3, 20);
            // The aac encoder opens, and the test expects 0 bytes from it here, not -1.
            assertEquals(0, manager.encode("aac", tone, amr, 0));
        } finally {
            manager.release();
        }
    }

    @Test
    public void smartCodecRoundTrips() {
        roundTrips(new SmartCodecJni());
    }

    @Test
    public void cloudCodecRoundTrips() {
        roundTrips(new CloudCodecJni());
    }

    /**
     * The energy left of 300 chunks of a far end's echo (varying noise) that the near end hears
     * alone, over the last 50 chunks; echo cancellation is off for the first off chunks, then on.
     */
    private static long echoLeft(CodecManager manager, int off) {
        // The fixed seed makes both calls in a comparison feed the same far-end signal, so only
        // the switching point differs.
        java.util.Random random = new java.util.Random(7);
        long left = 0;
        for (int chunk = 0; chunk < 300; chunk++) {
            // Cancellation is set at chunk 0 (on only if off is 0) and switched on at chunk off.
            // With off 300 it stays off throughout.
            if (chunk == 0 || chunk == off) {
                manager.enableEcho(chunk >= off);
            }
            short[] far = new short[160];
            // Each chunk's level varies between 2000 and 9999. Dividing the Gaussian by 3 keeps
            // most samples within that amplitude.
            int amplitude = 2000 + random.nextInt(8000);
            for (int i = 0; i < far.length; i++) {
                far[i] = (short) (random.nextGaussian() * amplitude / 3);
            }
            short[] near = far.clone();
            manager.setRenderData(far);
            manager.echoCancellation(near);
            // Only chunks 250 to 299 count. A square is at most 2^30, which fits in int, and the
            // sum goes into a long.
            for (int i = 0; chunk >= 250 && i < near.length; i++) {
                left += near[i] * near[i];
            }
        }
        return left;
    }

    @Test
    public void echoIsCancelledAgainAfterAPause() {
        CodecManager manager = init(new SmartCodecJni(), 8000);
        try {
            // Cancellation switched on at chunk 100 has 150 chunks to adapt and must leave under
            // 1% of the energy left with it off.
            assertTrue(echoLeft(manager, 100) * 100 < echoLeft(manager, 300));
        } finally {
            manager.release();
        }
    }

    @Test
    public void processingAndResampling() {
        CodecManager manager = init(new SmartCodecJni(), 8000);
        try {
            short[] silence = new short[160];
            short[] loud = Tones.tone(160, 8000, 440, 20000);
            assertEquals(0, manager.vadActiveVoiceRun(silence, 8000));
            assertEquals(1, manager.vadActiveVoiceRun(loud, 8000));

            // This run disables cancellation at chunk 0. The line after turns it back on.
            assertTrue(echoLeft(manager, 0) * 100 < echoLeft(manager, 300));
            manager.enableEcho(true);

            short[] copy = new short[160];
            manager.bwRun(loud, copy);
            // bwRun must copy samples unchanged; sample 37 is checked.
            assertEquals(loud[37], copy[37]);

            AudioCodecImpl codec = new AudioCodecImpl(manager.getCodecJni());
            codec.setParams(manager.getCodecParam());
            codec.init();
            long up = codec.resampleInit(8000, 16000);
            long down = codec.resampleInit(16000, 8000);
            short[] wide = new short[640];
            // 160 samples at 8000 Hz become 320 at 16000 Hz, and 320 go back to 160.
            assertEquals(320, codec.resample(up, Tones.tone(160, 8000, 440, 8000), wide));
            short[] narrow = new short[320];
            assertEquals(160, codec.resample(down, java.util.Arrays.copyOf(wide, 320), narrow));
            codec.resampleRelease(up);
            codec.resampleRelease(down);
        } finally {
            manager.release();
        }
    }
}
