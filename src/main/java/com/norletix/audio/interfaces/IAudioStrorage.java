/*
 * Writes audio to the file at filePath: open and close bracket the writes, which take arrays or
 * ByteBuffers.
 */
package com.norletix.audio.interfaces;

import java.nio.ByteBuffer;

public interface IAudioStrorage {
    void setFilePath(String filePath);

    String getFilePath();

    boolean isWorking();

    void enable(boolean flag);

    void open();

    void close();

    void write(byte[] data);

    void write(ByteBuffer byteBuffer);

    void setAudioErrorCallback(AudioErrorCallback errorCallback);
}
