/*
 * Records through the codec JNI object by registering itself as its data callback, without a Java
 * thread. start fetches the JNI object, registers this class and starts native recording.
 * isRecording and status 0 are set only when that start returns 0. stop acts only while recording:
 * it stops native recording, unregisters, drops the object and reports status 1. onData copies
 * each type 2 buffer of the expected size into its own array before forwarding it with its level.
 */
package com.norletix.audio.base;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.utils.AudioDataUtils;

public class AudioRecordJniImpl2 extends BaseAudioRecord<short[]> implements AudioDataCallback {
    private CodecJni codecJni;
    /**
     * Allocated lazily on first data with framesPerBuffer samples and then reused.
     */
    private short[] pcmBuffer;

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
            codecJni = CodecManager.getInstance().getCodecJni();
            if (codecJni != null) {
                // Registered before native start, so data that arrives at once already has a
                // receiver.
                codecJni.setAudioDataCallback(this);
                int ret = codecJni.process_opensles_recordstart();
                MLog.i("record process_opensles_recordstart retVal : " + ret);
                if (ret == 0) {
                    // Set only on success, so a failed start leaves it false and start can be
                    // called again.
                    isRecording = true;
                    if (audioStatusCallback != null) {
                        audioStatusCallback.onStatus(0, "录音开始", extraInfo);
                    }
                } else {
                    MLog.e("process_opensles_recordstart return value : " + ret);
                    codecJni.process_opensles_recordstop();
                    if (audioErrorCallback != null) { // 录音启动失败，可能没有录音权限
                        audioErrorCallback.onError(2, "init audio record error, please check audioRecord permmission");
                    }
                }
            } else {
                MLog.e("record  codecJni is null");
                if (audioErrorCallback != null) {
                    audioErrorCallback.onError(2, "record  codecJni is null");
                }
            }

        }
    }

    @Override
    public void stop() {
        MLog.d("Audio record jni stop");

        // Does nothing unless started, so a repeated stop, or one after a failed start, sends no
        // status 1.
        if (isRecording && codecJni != null) {
            codecJni.process_opensles_recordstop();
            MLog.d("Audio record jni stop finish 1");
            codecJni.setAudioDataCallback(null);
            // Dropped so the next start fetches the JNI object again.
            codecJni = null;
            isRecording = false;
            if (audioStatusCallback != null) {
                audioStatusCallback.onStatus(1, "录音结束", extraInfo);
            }
            MLog.d("Audio record jni " + " stop finish 2");
        }
    }

    @Override
    public void onData(int audioType, Object audioData, int level) {
        short[] data = (short[]) audioData;
        if (pcmBuffer == null) {
            pcmBuffer = new short[audioParam.framesPerBuffer];
        }
        // Only non-null type 2 buffers of exactly framesPerBuffer samples are passed on. With 320,
        // a 160-sample delivery is dropped.
        if (2 == audioType && audioDataCallback != null && data != null && data.length == pcmBuffer.length) {
            // Listeners receive this object's own array, not the one handed in.
            System.arraycopy(data, 0, pcmBuffer, 0, pcmBuffer.length);
            audioDataCallback.onData(2, pcmBuffer, AudioDataUtils.computeLevel(pcmBuffer));
        }
    }
}
