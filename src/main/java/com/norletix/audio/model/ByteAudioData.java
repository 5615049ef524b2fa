/*
 * A packet whose payload is a byte array, stored as given without copying.
 */
package com.norletix.audio.model;

public class ByteAudioData extends AudioData {
    private byte[] data;

    @Override
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
