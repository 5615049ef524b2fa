/*
 * Plays 16-bit PCM pulled from dataObtain through an Android AudioTrack on its own urgent-audio
 * thread. start() sets isStarted and spawns the thread. The thread builds and starts the track and
 * reports status 0. It then loops, pulling chunks, cutting each into framesPerBuffer-sized pieces,
 * reporting every piece to dataListener and writing it to the track. stop() clears isStarted and
 * joins the thread, which releases the track and reports status 1. addData does nothing, so data
 * only arrives by pulling.
 */
package com.norletix.audio.base;

import android.media.AudioTrack;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.utils.AudioDataUtils;

/**
 * 描    述：音频播放
 */
public class AudioPlayerImpl extends BaseAudioPlayer<short[]>{

    /**
     * Kept so stop() can join it; the track is therefore released before stop() returns.
     */
    private Thread playThread;
    private AudioTrack audioTrack;
    private int bufferSize;

    @Override
    public void addData(short[] data) {

    }

    /**
     * init the audioTrack
     * */
    public void initAudioTrack() {
        // Only builds a track when none exists. releaseAudioTrack() nulls the field, so the next
        // start() builds a fresh one.
        if (audioTrack == null) {
            int minBufferSize = AudioTrack.getMinBufferSize(
                    audioConfig.sampleSizeInHz,
                    audioConfig.channelConfigPlay,
                    audioConfig.audioFormat);

            MLog.i("sampleSizeInHz : " + audioConfig.sampleSizeInHz + ", minBufferSize : " + minBufferSize);

            // minBufferSize is only logged; the track is created with a fixed 1600-byte buffer.
            bufferSize = 1600;
            audioTrack = new AudioTrack(audioConfig.streamType,
                    audioConfig.sampleSizeInHz,
                    audioConfig.channelConfigPlay,
                    audioConfig.audioFormat,
                    bufferSize,
                    audioConfig.mode);
        }
    }

    @Override
    public void start() {
        // A repeated start() while running returns here instead of spawning a second play thread.
        if (isStarted) {
            MLog.i(getClass().getCanonicalName() + " had start");
            return;
        }
        isStarted = true;
        super.start();
        playThread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                        MLog.d("audio play start run() tid=" + Thread.currentThread().getId());
                        // The track is created, written and released on this thread alone.
                        initAudioTrack();
                        audioTrack.play();
                        if (statusListener != null) {
                            statusListener.onStatus(0, "audio player start", "");
                        }
                        short[] audioDecBuffer = new short[audioConfig.framesPerBuffer];
                        while (isStarted) {
                            // Any exception is logged and the loop goes on; only clearing
                            // isStarted ends it.
                            try {
                                short[] data = null;
                                if (dataObtain != null) {
                                    data = dataObtain.getData();
                                }
                                if (data != null && data.length > 0) {
                                    // This is integer division. With framesPerBuffer 160 and a
                                    // 400-sample chunk, count is 2, so samples 320 to 399 are not
                                    // written.
                                    int count = data.length / audioDecBuffer.length;
                                    for (int i = 0; i < count; i++) {
                                        System.arraycopy(data, audioDecBuffer.length * i, audioDecBuffer, 0, audioDecBuffer.length);
                                        if (dataListener != null) {
                                            // The level is computed over the whole chunk, not over
                                            // the piece being reported.
                                            dataListener.onData(2, audioDecBuffer, AudioDataUtils.computeLevel(data));
                                        }
                                        audioTrack.write(audioDecBuffer, 0, audioDecBuffer.length);
                                    }
                                }
                                if (isPaused) {
                                    waitWhilePaused();
                                }
                                // Sleeps 5 ms each pass, so an empty source does not make the loop
                                // spin.
                                Thread.sleep(5);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                MLog.e("player error：", ex);
                            }
                        }
                        MLog.d("audio player impl release finish");
                        // Runs after the loop exits, so stop()'s join() waits for the release to
                        // finish.
                        releaseAudioTrack();
                        if (statusListener != null) {
                            statusListener.onStatus(1, "audio player finish", "");
                        }
                    }
                });
        playThread.setName("Rtv player");
        playThread.start();
    }

    /**
     * Not null-checked; it is only reached on the play thread after initAudioTrack() has built the
     * track.
     */
    private void releaseAudioTrack() {
        audioTrack.flush();
        audioTrack.stop();
        audioTrack.release();
        audioTrack = null;
        MLog.i("releaseAudioTrack finish");
    }

    @Override
    public void stop() {
        MLog.d("Audio play Handler stop");
        isStarted = false;
        super.stop();
        // Called before join(), because the loop may be parked in waitWhilePaused() and must reach
        // its isStarted check to exit.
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
