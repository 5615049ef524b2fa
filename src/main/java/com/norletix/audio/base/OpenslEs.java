package com.norletix.audio.base;

import com.norletix.audio.interfaces.AudioDataObtain;

/**
 * A native OpenSL ES player of its own. Once started, the device pulls its 20 ms frames through
 * getPlayData() from the source set here, and plays what putplaydata queued.
 */
public class OpenslEs {
    public static final String LIBRARY_NAME = "audioengine";

    static {
        System.loadLibrary(LIBRARY_NAME);
    }

    /**
     * The native player's state; 0 while stopped.
     */
    private long objData = 0;
    private volatile AudioDataObtain<short[]> audioDataObtain;

    public native int process_opensles_playstart();

    public native int process_opensles_playstop();

    public native void process_opensles_putplaydata(short[] data, int data_len);

    public void setAudioDataObtain(AudioDataObtain<short[]> audioDataObtain) {
        this.audioDataObtain = audioDataObtain;
    }

    /**
     * Called by the native player for the next chunk; null when there is no source or no data.
     */
    private short[] getPlayData() {
        AudioDataObtain<short[]> obtain = audioDataObtain;
        return obtain == null ? null : obtain.getData();
    }
}
