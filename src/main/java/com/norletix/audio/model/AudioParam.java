package com.norletix.audio.model;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Settings of one audio stream. The defaults are a voice stream: 8000 Hz, 16-bit mono, 20 ms
 * callbacks, so framesPerBuffer is 8000 * 20 / 1000 = 160 samples.
 */
public class AudioParam {
    public static final int C_TRUE = 1;
    public static final int C_FALSE = 0;

    public int sampleSizeInHz = 8000;
    public int channels = 1;
    public int bitsPerSample = 16;
    public int callbackBufferSizeMs = 20;
    public int framesPerBuffer = sampleSizeInHz * callbackBufferSizeMs / 1000;
    public int bufferSizeFactor = 2;
    public int channelConfigRecord = AudioFormat.CHANNEL_IN_MONO;
    public int channelConfigPlay = AudioFormat.CHANNEL_OUT_MONO;
    public int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    public int streamType = AudioManager.STREAM_VOICE_CALL;
    public int mode = AudioTrack.MODE_STREAM;
    /**
     * -1 buffers PCM (ShortAudioData), anything else encoded bytes (ByteAudioData).
     */
    public int bufferCacheAudioFomat = 0;
    public boolean audioBufferSortFlag = true;

    /**
     * Sets the rate and the frame size that goes with it.
     */
    public void setSampleSizeInHz(int sampleSizeInHz) {
        this.sampleSizeInHz = sampleSizeInHz;
        this.framesPerBuffer = sampleSizeInHz * callbackBufferSizeMs / 1000;
    }
}
