/*
 * Builds sine-wave PCM test signals and measures them by zero crossings and peak amplitude.
 * microphoneHears installs a source on Robolectric's shadowed AudioRecord that loops a one-second
 * 440 Hz tone, so recording code under test reads it at about real-time pace.
 */
package com.norletix.audio;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Test signals and how to tell them apart.
 */
public class Tones {

    public static short[] tone(int samples, int rate, double hz, int amplitude) {
        short[] pcm = new short[samples];
        for (int i = 0; i < samples; i++) {
            // Each sample is amplitude·sin(2π·hz·i/rate) cast to short, so an amplitude above
            // 32767 wraps instead of clipping.
            pcm[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / rate));
        }
        return pcm;
    }

    /**
     * The frequency the samples from..to cross zero at, in Hz.
     */
    public static double frequency(short[] pcm, int from, int to, int rate) {
        int crossings = 0;
        for (int i = from + 1; i < to; i++) {
            if ((pcm[i - 1] < 0) != (pcm[i] < 0)) {
                crossings++;
            }
        }
        // A sine crosses zero twice per cycle: 440 Hz over 8000 samples at 8000 Hz gives about 880
        // crossings, and 880·8000/2/8000 = 440.
        return crossings * rate / 2.0 / (to - from);
    }

    public static int peak(short[] pcm, int from, int to) {
        int peak = 0;
        for (int i = from; i < to; i++) {
            // The short is widened to int before abs, so -32768 yields 32768 rather than staying
            // negative.
            peak = Math.max(peak, Math.abs(pcm[i]));
        }
        return peak;
    }

    /**
     * From now on the microphone (Robolectric's AudioRecord) hears a 440 Hz tone at 8000 Hz, in
     * real time.
     */
    public static void microphoneHears(int amplitude) {
        final short[] tone = tone(8000, 8000, 440, amplitude);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int position = 0;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    // position keeps rising across reads and wraps by modulo; 8000 samples of 440
                    // Hz at 8000 Hz hold exactly 440 cycles, so the loop joins without a jump.
                    buffer[offset + i] = tone[position++ % tone.length];
                }
                try {
                    // At 8000 samples per second, 8 samples last one millisecond, so a 1600-sample
                    // read sleeps 200 ms; an interrupt is re-flagged rather than lost.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }
}
