/*
 * Gets PCM from a native recorder through the codec JNI object by polling it on an urgent-audio
 * thread. The thread starts native recording and, if that returns 0, reports status 0. It then
 * polls for full buffers about every 5 ms until isRecording turns false, stops native recording
 * and reports status 1. A nonzero start result or a missing JNI object clears the flag and reports
 * error 2. stop clears the flag, joins the thread and drops its reference.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.utils.AudioDataUtils;

public class AudioRecordJniImpl extends BaseAudioRecord<short[]> {
    private Thread recordThread;
    /**
     * Allocated on the recording thread once native start succeeds, then reused for every poll.
     */
    private short[] readBuffer;

    @Override
    public void addData(short[] data) {

    }

    /**
     * 启动录音任务
     */
    @Override
    public void start() {
        if (isRecording) {
            MLog.i(this.getClass().getCanonicalName() + " had start");
        } else {
            MLog.i("audio record jni start");
            // Set before the thread starts, so a repeated start is refused at once.
            isRecording = true;
            super.start();
            recordThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
                    MLog.d(
                            "AudioRecorderHandler start run() tid="
                                    + Thread.currentThread().getId());
                    // Looked up afresh on each start.
                    CodecJni codecJni = CodecManager.getInstance().getCodecJni();
                    if (codecJni != null) {
                        int ret = codecJni.process_opensles_recordstart();
                        MLog.i("record process_opensles_recordstart");
                        // Only 0 counts as success; any other value goes to the failure branch.
                        if (ret == 0) {
                            if (audioStatusCallback != null) {
                                audioStatusCallback.onStatus(0, "录音开始", extraInfo);
                            }

                            // Allocated after start, so its size follows the current
                            // framesPerBuffer.
                            readBuffer = new short[audioParam.framesPerBuffer];
                            while (isRecording) {
                                int readLen = codecJni.process_opensles_getrecorddata(readBuffer);
                                // Only full buffers are forwarded. With a 320-sample buffer, a
                                // return of 0 means no callback, just the sleep.
                                if (readLen == readBuffer.length) {
                                    if (audioDataCallback != null) {
                                        audioDataCallback.onData(2, readBuffer, AudioDataUtils.computeLevel(readBuffer));
                                    }
                                }
                                try {
                                    // The pause between polls; it also limits how soon the loop
                                    // notices that isRecording was cleared.
                                    Thread.sleep(5L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            MLog.i("record process_opensles_recordstop");
                            // Native stop runs on this thread after the loop and before status 1
                            // is reported.
                            codecJni.process_opensles_recordstop();
                            if (audioStatusCallback != null) {
                                audioStatusCallback.onStatus(1, "录音结束", extraInfo);
                            }
                            MLog.d("录音器释放");
                        } else {
                            MLog.e("process_opensles_recordstart return value : " + ret);
                            // Native stop is also called after a failed start, before the error is
                            // reported.
                            codecJni.process_opensles_recordstop();
                            // Cleared so that start can be called again.
                            isRecording = false;
                            if (audioErrorCallback != null) { // 录音启动失败，可能没有录音权限
                                audioErrorCallback.onError(2, "init audio record error, please check audioRecord permmission");
                            }
                        }
                    } else {
                        MLog.e("record  codecJni is null");
                        isRecording = false;
                        if (audioErrorCallback != null) {
                            audioErrorCallback.onError(2, "record  codecJni is null");
                        }
                    }
                }
            });
            recordThread.setName("Rtv Record");
            recordThread.start();
        }
    }

    @Override
    public void stop() {
        isRecording = false;
        MLog.i("audio record jni stop");
        super.stop();
        resume();
        if (recordThread != null) {
            try {
                // Waits for native stop and status 1 to finish.
                recordThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared so a later stop without a new start has no thread to join.
            recordThread = null;
        }
        MLog.i("audio record jni stop finish ");
    }

}
