package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioDataObtain;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Works in two stages. The play thread copies pulled chunks into a bounded queue, and OpenslEs
 * takes them back out through getData(). The first getData() waits until more than 50 chunks are
 * queued.
 */
public class AudioPlayerJniImpl5 extends BaseAudioPlayer<short[]> implements AudioDataObtain<short[]> {

    private Thread playThread;
    private ArrayBlockingQueue<short[]> dataQueue;
    /**
     * This is the monitor shared by the filling thread's notify, the first getData() wait and
     * stop().
     */
    private final Object lock = new Object();
    /**
     * Stays true until the first wait in getData() ends. start() resets it, so every session
     * prebuffers again.
     */
    private boolean pendingFill = true;


    @Override
    public void addData(short[] data) {

    }

    @Override
    public void start() {
        if (isStarted) {
            MLog.i(getClass().getCanonicalName() + " had start");
            return;
        }
        isStarted = true;
        pendingFill = true;
        if (dataQueue == null) {
            // With capacity 100, the play thread waits while the queue is full, so filling never
            // gets more than 100 chunks ahead.
            dataQueue = new ArrayBlockingQueue<>(100);
        }
        playThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                        MLog.d("audio play start run() tid=" + Thread.currentThread().getId());
                        OpenslEs openslEs = new OpenslEs();
                        if (openslEs != null) {
                            // Registered before playstart, so native playback pulls from this
                            // queue from the start.
                            openslEs.setAudioDataObtain(AudioPlayerJniImpl5.this);
                            int retVal = openslEs.process_opensles_playstart();
                            MLog.i("audio play process_opensles_playstart");
                            if (retVal == 0) {
                                if (statusListener != null) {
                                    statusListener.onStatus(0, "audio player start", "");
                                }
                                try {
                                    short[] pcmData;
                                    while (isStarted) {
                                        pcmData = null;
                                        if (dataObtain != null) {
                                            pcmData = dataObtain.getData();
                                        }
                                        if (pcmData != null && pcmData.length > 0 && dataQueue != null) {
                                            // Queued chunks get their own arrays, so later changes
                                            // to the source array do not alter them.
                                            short[] copy = new short[pcmData.length];
                                            System.arraycopy(pcmData, 0, copy, 0, pcmData.length);
                                            // Waits while the queue is full, until there is room
                                            // or stop() has cleared isStarted.
                                            while (!dataQueue.offer(copy, 5, TimeUnit.MILLISECONDS) && isStarted) {
                                            }
                                            // The threshold matches the wait in getData(). The
                                            // 51st queued chunk releases the first waiting call.
                                            if (dataQueue.size() > 50) {
                                                synchronized (lock) {
                                                    lock.notify();
                                                }
                                            }
                                        }
                                        Thread.sleep(5);
                                    }
                                } catch (Exception ex) {
                                    MLog.e("play audio error", ex);
                                }
                                MLog.i("record process_opensles_playstop");
                                openslEs.process_opensles_playstop();
                                MLog.d("audio player impl release finish");
                                if (statusListener != null) {
                                    statusListener.onStatus(1, "audio player finish", "");
                                }
                            } else {
                                MLog.e("process_opensles_playstart return value : " + retVal);
                                openslEs.process_opensles_playstop();
                                // Cleared so that start can be called again.
                                isStarted = false;
                                if (errorListener != null) {
                                    errorListener.onError(2, "init audio play error");
                                }
                            }
                            // Unregistered on both the success and the failure path, after
                            // playstop.
                            openslEs.setAudioDataObtain(null);
                        } else {
                            MLog.e("record  codecJni is null");
                            if (errorListener != null) {
                                errorListener.onError(2, "play  codecJni is null");
                            }
                        }

                    }
                });
        playThread.setName("audio player impl Thread");
        playThread.start();
    }

    @Override
    public void stop() {
        MLog.d("Audio play Handler stop");
        isStarted = false;
        MLog.i("pcmPlayQueue.notifyAll() start");
        // wake a getData() call still waiting for the queue to fill
        synchronized (lock) {
            lock.notifyAll();
        }
        MLog.i("pcmPlayQueue.notifyAll() finish");
        if (playThread != null) {
            try {
                playThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleared only after join(), when the play thread can no longer put into the queue; a
        // stop without a start, or a second stop, finds no queue.
        if (dataQueue != null) {
            dataQueue.clear();
        }
        dataQueue = null;
    }

    @Override
    public short[] getData() {
        // Returns null when not started, or once stop() has cleared isStarted or nulled the queue.
        // The queue is read once, so a stop() that nulls the field meanwhile does not reach it.
        ArrayBlockingQueue<short[]> queue = dataQueue;
        if (isStarted&&queue!=null) {
            try {
                // Only calls while pendingFill is true wait here. The wait ends on the filler's
                // notify past 50 chunks or on stop()'s notifyAll.
                if (queue.size()<50&&pendingFill) {
                    synchronized (lock) {
                        lock.wait();
                    }
                    // Cleared even when stop() caused the wake-up, so later calls never wait here
                    // again.
                    pendingFill = false;
                }
                MLog.i("pcmPlayQueue.size : " + queue.size());
                short[] pcmData;
                // Waits for a chunk 5 ms at a time, or returns null once stop() has cleared
                // isStarted.
                do {
                    pcmData = queue.poll(5, TimeUnit.MILLISECONDS);
                } while (pcmData==null && isStarted);
                return pcmData;
            } catch (InterruptedException e) {
                e.printStackTrace();
                MLog.e("pcmPlayQueue.take() error", e);
            }
        }
        return null;
    }
}
