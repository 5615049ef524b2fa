package com.quadatra.voice.lib.interfaces;

import com.quadatra.voice.lib.model.RecordParam;
import com.quadatra.voice.lib.model.VoiceFileInfo;

public interface RecordCallback {
    void onStart(RecordParam recordParam);

    void onFinish(VoiceFileInfo voiceFileInfo);

    void onError(int errcode, String msg, RecordParam recordParam);

    /**
     * volume is the level of the buffer just recorded (0 to 9), second the seconds so far.
     */
    void onVolume(int volume, float second);
}
