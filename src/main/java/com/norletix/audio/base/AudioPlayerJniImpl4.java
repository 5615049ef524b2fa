/*
 * Plays PCM on its own urgent-audio thread through an OpenslEs instance owned by that thread. The
 * thread starts the native player and, on result 0, reports status 0. It then loops, pushing each
 * non-empty chunk from dataObtain into process_opensles_putplaydata until isStarted is cleared,
 * and finally stops the player and reports status 1. stop() clears the flag, resumes a paused loop
 * and joins the thread. A failed playstart reports error 2 and clears isStarted so start() can be
 * tried again.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;

public class AudioPlayerJniImpl4 extends BaseAudioPlayer<short[]>{


    /**
     * Kept so stop() can join it; a stop() before any start() skips the join.
     */
    private Thread playThread;

    @Override
    public void addData(short[] data) {

    }

    @Override
    public void start() {
        if (isStarted) {
            MLog.i(getClass().getCanonicalName() + " had start");
            return;
        }
        // Set before the thread is created, so a second start() returns early while the first is
        // running.
        isStarted = true;
        super.start();
        playThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                        MLog.d("audio play start run() tid=" + Thread.currentThread().getId());
                        // Created per run and used only by this thread, so nothing of it outlives
                        // the thread.
                        OpenslEs openslEs = new OpenslEs();
                        if (openslEs != null) {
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
                                        if (dataObtain!=null) {
                                            pcmData = dataObtain.getData();
                                        }
                                        // Chunks are passed on as returned, without a copy; null
                                        // or empty chunks are skipped.
                                        if (pcmData != null && pcmData.length > 0) {
                                            openslEs.process_opensles_putplaydata(pcmData, pcmData.length);
                                        }
                                        // The loop has no sleep; each pass goes straight back to
                                        // getData().
                                        if (isPaused) {
                                            waitWhilePaused();
                                        }
                                    }
                                } catch (Exception ex) {
                                    MLog.e("play audio error", ex);
                                }
                                MLog.i("record process_opensles_playstop");
                                // Reached after stop() or after an exception in the loop, so the
                                // native player is stopped either way.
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
        // Cleared before join() so the loop condition fails on its next check; resume() lets a
        // paused loop get there.
        isStarted = false;
        super.stop();
        resume();
        if (playThread != null) {
            try {
                playThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
