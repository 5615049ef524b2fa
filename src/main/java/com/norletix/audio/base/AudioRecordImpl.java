/*
 * Records microphone PCM on its own urgent-audio thread and passes each full buffer on as type 2
 * data with its level. start sets isRecording and starts the thread. The thread creates and starts
 * an AudioRecord, reports status 0, reads until isRecording turns false, then releases the
 * recorder and reports status 1. If setup fails, the partly built recorder is released, the flag
 * is cleared and error 2 is reported instead of any status. stop clears the flag and joins the
 * thread, so it returns only after the recorder is released.
 */
package com.norletix.audio.base;

import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.utils.AudioDataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 本类继承 BaseAudioRecord，负责录音
 */

public class AudioRecordImpl extends BaseAudioRecord<short[]> {

    private AudioRecord audioRecord = null;
    private long readyFlag;
    /**
     * Holds framesPerBuffer samples and is reused for every read, so callbacks always receive this
     * same array.
     */
    private short[] readBuffer;
    private Thread recordThread;

    int callbackIntervalMs;
    int frameSizeBytes;
    int framesPerBuffer;
    private List<byte[]> dataQueue = new ArrayList<>();

    public AudioRecordImpl() {
    }

    @Override
    public void addData(short[] data) {

    }

    /**
     * 启动录音任务
     */
    @Override
    public void start() {
        // A second start while recording only logs.
        if (isRecording) {
            MLog.i(this.getClass().getCanonicalName() + " had start");
        } else {
            // Set on the calling thread, so a repeated start is refused even before the new thread
            // runs.
            isRecording = true;
            super.start();
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    MLog.d(
                            "AudioRecorderHandler start run() tid="
                                    + Thread.currentThread().getId());
                    try {
                        initAudioRecord();
                    } catch (Exception e) {
                        MLog.e("initRecord error ", e);
                        isRecording = false;
                        e.printStackTrace();
                        if (audioRecord != null) {
                            audioRecord.release();
                            audioRecord = null;
                        }
                        if (audioErrorCallback != null) { // 录音初始化失败，可能没有录音权限
                            audioErrorCallback.onError(2, "init audio record error, please check audioRecord permmission");
                        }
                        // Returns before status 0, so listeners see only the error for a failed
                        // start.
                        return; // 线程安全退出
                    }

                    if (audioStatusCallback != null) {
                        audioStatusCallback.onStatus(0, "录音开始", extraInfo);
                    }

                    readyFlag = 1;
                    while (isRecording) {
                        // Short reads and negative error codes are dropped. With framesPerBuffer
                        // 320, a read of 200 samples gives no callback.
                        if (audioRecord.read(readBuffer, 0, readBuffer.length) == readBuffer.length) {
                            if (audioDataCallback != null) {
                                audioDataCallback.onData(2, readBuffer, AudioDataUtils.computeLevel(readBuffer));
                            }
                        }
                    }
                    // The recorder is released on the thread that created it, once the loop has
                    // ended.
                    releaseAudioRecord();
                    if (audioStatusCallback != null) {
                        audioStatusCallback.onStatus(1, "录音结束", extraInfo);
                    }
                    MLog.d("录音器释放");
                }
            });
            recordThread.setName("Rtv Record");
            recordThread.start();
        }
    }

    private void initAudioRecord() {
        // For example, a callbackBufferSizeMs of 20 gives 1000 / 20 = 50.
        callbackIntervalMs = 1000 / audioParam.callbackBufferSizeMs;
        // One channel at 16 bits gives 1 * 2 = 2 bytes per frame.
        frameSizeBytes = audioParam.channels * (audioParam.bitsPerSample / 8);
        framesPerBuffer = audioParam.framesPerBuffer;
        // AudioRecord构造函数中指定的缓冲区大小
        int bufferSizeReal = Math.max(
                AudioRecord.getMinBufferSize(audioParam.sampleSizeInHz,
                        audioParam.channelConfigRecord, audioParam.audioFormat)
                        * audioParam.bufferSizeFactor, 0);

        readBuffer = new short[audioParam.framesPerBuffer];
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                audioParam.sampleSizeInHz,
                audioParam.channelConfigRecord,
                audioParam.audioFormat, bufferSizeReal);
        audioRecord.startRecording();
    }


    private void releaseAudioRecord() {
        if (audioRecord != null) {
            try {
                // stop can throw IllegalStateException; it is caught so release still runs and the
                // field is cleared.
                audioRecord.stop();
            } catch (IllegalStateException e) {
                MLog.e("releaseRecord error", e);
                e.printStackTrace();
            }

            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * 取消任务
     */
    @Override
    public void stop() {
        // Cleared first so the loop leaves after its current read.
        isRecording = false;
        super.stop();
        MLog.d("Audio record  stop");

        resume();
        if (recordThread != null) {
            try {
                // Waits until the thread has released the recorder and sent status 1.
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        MLog.d("Audio record  stop finish ");
    }

}
