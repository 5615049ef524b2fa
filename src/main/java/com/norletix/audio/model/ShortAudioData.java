/*
 * A packet whose payload is 16-bit PCM samples, stored as given without copying.
 */
package com.norletix.audio.model;

public class ShortAudioData extends AudioData {
    private short[] data;

    @Override
    public short[] getData() {
        return data;
    }

    public void setData(short[] data) {
        this.data = data;
    }
}
