package com.quadatra.voice.lib.interfaces;

public interface PlayCallback {
    void onStart();

    void onFinish();

    void onError(int errcode, String msg);

    /**
     * volume is the level of what plays now (0 to 9), second the seconds played so far.
     */
    void onVolume(int volume, float second);
}
