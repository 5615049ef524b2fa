/*
 * Base for recorders that take data of type T through addData and report through status, error and
 * data callbacks. Here start() and resume() only clear isPaused, and stop() does nothing. Nothing
 * in this class sets isPaused or isRecording, so subclasses own that state.
 */
package com.norletix.audio.base;

import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;

/**
 * A recorder that hands its frames to audioDataCallback; extraInfo goes with every status.
 * Subclasses set isRecording themselves.
 */
public abstract class BaseAudioRecord<T> {
    protected volatile boolean isRecording = false;
    protected volatile boolean isPaused = false;
    /**
     * Replaced whole by setAudioParam; until then it is the default 8000 Hz voice setting.
     */
    protected AudioParam audioParam = new AudioParam();
    protected AudioStatusCallback audioStatusCallback;
    protected AudioErrorCallback audioErrorCallback;
    protected AudioDataCallback audioDataCallback;
    protected String extraInfo = "";

    public abstract void addData(T data);

    public void start() {
        isPaused = false;
    }

    public void stop() {
    }

    public void resume() {
        isPaused = false;
    }

    public void setAudioParam(AudioParam audioParam) {
        this.audioParam = audioParam;
    }

    public void setAudioStatusCallback(AudioStatusCallback audioStatusCallback) {
        this.audioStatusCallback = audioStatusCallback;
    }

    public void setAudioErrorCallback(AudioErrorCallback audioErrorCallback) {
        this.audioErrorCallback = audioErrorCallback;
    }

    public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
        this.audioDataCallback = audioDataCallback;
    }
}
