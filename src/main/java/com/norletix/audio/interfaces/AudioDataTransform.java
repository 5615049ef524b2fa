package com.norletix.audio.interfaces;

/**
 * Turns one block of PCM into bytes (an encoder) and returns the number of bytes written to out.
 */
public interface AudioDataTransform {
    int transform(short[] pcm, byte[] out);
}
