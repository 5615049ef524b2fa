package com.norletix.audio.interfaces;

import com.norletix.audio.model.AudioParam;

/**
 * A recording that runs on a thread of its own: start() runs onStart, then execute until stop()
 * clears runFlag and interrupts the thread, then onStop. When onStart fails (recordErrorFlag),
 * neither execute nor onStop runs.
 */
public abstract class AudioRecordTask<T> implements Runnable {
    protected volatile boolean runFlag = false;
    protected volatile boolean recordErrorFlag = false;
    protected AudioParam audioParam = new AudioParam();
    protected AudioStatusCallback audioStatusCallback;
    protected AudioErrorCallback audioErrorCallback;
    protected AudioDataCallback audioDataCallback;
    protected IAudioStrorage audioStrorage;
    protected AudioDataTransform audioDataTransform;
    private Thread thread;

    protected abstract void onStart();

    protected abstract void execute();

    protected abstract void onStop();

    @Override
    public void run() {
        recordErrorFlag = false;
        onStart();
        if (!recordErrorFlag) {
            execute();
            onStop();
        }
    }

    public synchronized void start() {
        thread = new Thread(this, "Rtv Record task");
        thread.start();
    }

    /**
     * Returns once the task's thread has ended, so onStop has run.
     */
    public void stop() {
        Thread t;
        synchronized (this) {
            t = thread;
            thread = null;
        }
        runFlag = false;
        if (t != null) {
            t.interrupt();
            try {
                t.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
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

    public void setAudioDataTransform(AudioDataTransform audioDataTransform) {
        this.audioDataTransform = audioDataTransform;
    }
}
