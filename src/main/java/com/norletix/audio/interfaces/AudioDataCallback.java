package com.norletix.audio.interfaces;

/**
 * Receives audio: type 2 is 16-bit PCM (short[]), type 4 an encoded block (byte[]); level is the
 * block's level from AudioDataUtils.computeLevel.
 */
public interface AudioDataCallback {
    void onData(int type, Object data, int level);
}
