/*
 * Plays PCM pulled from dataObtain through the native OpenSL ES player reached via CodecManager's
 * CodecJni, on its own urgent-audio thread. start() sets isStarted and spawns the thread, which
 * calls process_opensles_playstart. On 0 it reports status 0 and loops, copying each chunk into
 * process_opensles_putplaydata and also writing it to an AudioTrack if initAudioTrack() has
 * created one. When stop() clears isStarted and joins, the thread calls process_opensles_playstop
 * and reports status 1. A nonzero start result or a missing CodecJni reports error 2 and clears
 * isStarted.
 */
package com.norletix.audio.base;

import android.media.AudioTrack;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.interfaces.CodecJni;

public class AudioPlayerJniImpl extends BaseAudioPlayer<short[]>{

    /**
     * Stays null unless initAudioTrack() is called; while it is null, the play loop skips the
     * AudioTrack write.
     */
    private AudioTrack audioTrack;
    private int bufferSize;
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
        // Set before the thread starts, so the loop condition holds on entry and a repeated
        // start() returns early.
        isStarted = true;
        super.start();
        playThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                        MLog.d("audio play start run() tid=" + Thread.currentThread().getId());
                        // Fetched on the play thread. When it is null, the thread ends with error
                        // 2.
                        CodecJni codecJni = CodecManager.getInstance().getCodecJni();
                        if (codecJni != null) {
                            int retVal = codecJni.process_opensles_playstart();
                            MLog.i("audio play process_opensles_playstart");
                            // Only a return value of 0 counts as a running native player; any
                            // other value takes the error branch.
                            if (retVal == 0) {
                                if (statusListener != null) {
                                    statusListener.onStatus(0, "audio player start", "");
                                }
                                // The try wraps the whole loop, so any exception ends playback and
                                // falls through to playstop and status 1.
                                try {
                                    short[] pcmData;
                                    short[] pcmDataCopy;
                                    while (isStarted) {
                                        pcmData = null;
                                        if (dataObtain!=null) {
                                            pcmData = dataObtain.getData();
                                        }
                                        if (pcmData != null && pcmData.length > 0) {
                                            // Each chunk is copied into a new array, so the native
                                            // call and the track get an array separate from the
                                            // one dataObtain returned.
                                            pcmDataCopy = new short[pcmData.length];
                                            System.arraycopy(pcmData, 0, pcmDataCopy, 0, pcmData.length);
                                            codecJni.process_opensles_putplaydata(pcmDataCopy, pcmDataCopy.length);
                                            if (audioTrack != null) {
                                                audioTrack.write(pcmDataCopy, 0, pcmDataCopy.length);
                                            }
                                        }
                                        if (isPaused) {
                                            waitWhilePaused();
                                        }
                                        Thread.sleep(5);
                                    }
                                } catch (Exception ex) {
                                    MLog.e("play audio error", ex);
                                }
                                MLog.i("record process_opensles_playstop");
                                // Runs whether the loop ended by stop() or by an exception.
                                codecJni.process_opensles_playstop();
                                MLog.d("audio player impl release finish");
                                if (statusListener != null) {
                                    statusListener.onStatus(1, "audio player finish", "");
                                }
                            } else {
                                MLog.e("process_opensles_playstart return value : " + retVal);
                                // playstop is still called after a failed playstart.
                                codecJni.process_opensles_playstop();
                                // Cleared so that start can be called again.
                                isStarted = false;
                                if (errorListener != null) {
                                    errorListener.onError(2, "init audio play error");
                                }
                            }
                        } else {
                            MLog.e("record  codecJni is null");
                            isStarted = false;
                            if (errorListener != null) {
                                errorListener.onError(2, "play  codecJni is null");
                            }
                            // Null-safe, so it does nothing when no track was created.
                            releaseAudioTrack();
                        }

                    }
                });
        playThread.setName("Rtv player");
        playThread.start();
    }

    @Override
    public void stop() {
        MLog.d("Audio play Handler stop");
        isStarted = false;
        super.stop();
        // Lets a loop parked in waitWhilePaused() reach its isStarted check before join().
        resume();
        if (playThread != null) {
            try {
                playThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化audioTrack
     * */
    public void initAudioTrack() {
        // Builds and starts the track once, with a fixed 1600-byte buffer; calls made while a
        // track exists do nothing.
        if (audioTrack == null) {
            bufferSize = 1600;
            audioTrack = new AudioTrack(audioConfig.streamType,
                    audioConfig.sampleSizeInHz,
                    audioConfig.channelConfigPlay,
                    audioConfig.audioFormat,
                    bufferSize,
                    audioConfig.mode);
            audioTrack.play();
        }
    }


    /**
     * Null-checked, so calling it twice, or before initAudioTrack(), does nothing.
     */
    private void releaseAudioTrack() {
        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.stop();
            audioTrack.release();
            audioTrack = null;
        }
    }
}
