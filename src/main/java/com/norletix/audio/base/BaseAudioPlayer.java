/*
 * Base for players that pull data of type T from an AudioDataObtain and report through status,
 * error and data listeners. start() and resume() clear the pause flag, and pause() sets it. A
 * subclass's play loop calls waitWhilePaused() to block on pauseLock while it is both paused and
 * started, and resume() wakes it. Nothing here sets isStarted, and stop() does nothing, so
 * subclasses own that state.
 */
package com.norletix.audio.base;

import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;
import com.norletix.audio.model.AudioParam;

/**
 * A player that pulls its PCM from dataObtain. Subclasses set isStarted themselves; pause() makes
 * their play loop wait in waitWhilePaused() until resume() or stop.
 */
public abstract class BaseAudioPlayer<T> {
    protected volatile boolean isStarted = false;
    protected volatile boolean isPaused = false;
    protected AudioParam audioConfig = new AudioParam();
    protected AudioStatusCallback statusListener;
    protected AudioErrorCallback errorListener;
    protected AudioDataCallback dataListener;
    protected AudioDataObtain<T> dataObtain;
    /**
     * Guards the paused wait; resume() notifies on it.
     */
    private final Object pauseLock = new Object();

    public abstract void addData(T data);

    public void start() {
        isPaused = false;
    }

    public void stop() {
    }

    public void pause() {
        // Set without the lock; a play loop sees it the next time it calls waitWhilePaused().
        isPaused = true;
    }

    public void resume() {
        synchronized (pauseLock) {
            // Cleared under pauseLock before notifyAll, so a woken loop re-checks the condition
            // and leaves the wait.
            isPaused = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * Blocks the calling play loop while paused and started.
     */
    protected void waitWhilePaused() {
        synchronized (pauseLock) {
            // Re-checked after every wake, so a wake that finds it still paused and started waits
            // again.
            while (isPaused && isStarted) {
                try {
                    pauseLock.wait();
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set and returns while possibly still paused, so the
                    // play loop can see the interrupt.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void setAudioConfig(AudioParam audioConfig) {
        this.audioConfig = audioConfig;
    }

    public void setStatusListener(AudioStatusCallback statusListener) {
        this.statusListener = statusListener;
    }

    public void setDataListener(AudioDataCallback dataListener) {
        this.dataListener = dataListener;
    }

    public void setDataObtain(AudioDataObtain<T> dataObtain) {
        this.dataObtain = dataObtain;
    }
}
