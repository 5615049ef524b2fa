/*
 * Records microphone PCM as a task with three steps: onStart, execute and onStop. onStart raises
 * thread priority, creates and starts an AudioRecord, sets runFlag and reports status 0. If that
 * fails, it sets recordErrorFlag, clears runFlag and reports error 2. execute reads full buffers
 * and sends them as type 2 data with their level while runFlag is set and the thread is not
 * interrupted. onStop releases the recorder and reports status 1. proWiredHeadSet separately
 * switches audio routing between Bluetooth, speaker and wired headset.
 */
package com.norletix.audio.base;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioRecordTask;
import com.norletix.audio.utils.AudioDataUtils;

/**
 * 音频录音任务，负责录音
 */
public class AudioRecordTaskImpl extends AudioRecordTask<short[]> {
    private AudioRecord audioRecord = null;
    /**
     * Reused for every read; cleared on release so the next init sizes it from the current
     * parameters.
     */
    private short[] readBuffer;
    int callbackIntervalMs;
    int frameSizeBytes;
    int framesPerBuffer;

    private void initAudioRecord() {
        callbackIntervalMs = 1000 / audioParam.callbackBufferSizeMs;
        frameSizeBytes = audioParam.channels * (audioParam.bitsPerSample / 8);
        framesPerBuffer = audioParam.framesPerBuffer;
        // AudioRecord构造函数中指定的缓冲区大小
        int bufferSizeReal = Math.max(
                AudioRecord.getMinBufferSize(audioParam.sampleSizeInHz,
                        audioParam.channelConfigRecord, audioParam.audioFormat)
                        * audioParam.bufferSizeFactor, 0);

        // 创建audiorecord
        readBuffer = new short[audioParam.framesPerBuffer];
        // 默认 source 为 MediaRecorder.AudioSource.DEFAULT
        int audioSource = MediaRecorder.AudioSource.DEFAULT;
        // Needs CommonLib to already hold a context.
        AudioManager audioManager = (AudioManager)CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);

        // Uses the VOICE_COMMUNICATION source when Bluetooth A2DP is on, and DEFAULT otherwise.
        if(audioManager.isBluetoothA2dpOn()){ // 蓝牙连接时使用通话录音源
            MLog.i("AudioRecordTaskImpl  bluetooth is connected");
            audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        }

        audioRecord = new AudioRecord(
                audioSource,
                audioParam.sampleSizeInHz,
                 audioParam.channelConfigRecord,// mono or stereo
                audioParam.audioFormat,
                bufferSizeReal);

        audioRecord.startRecording();
    }

    private void releaseAudioRecord() {
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                MLog.e("releaseRecord error", e);
                e.printStackTrace();
            }

            audioRecord.release();
            audioRecord = null;
        }
        // Cleared even when no recorder existed.
        readBuffer = null;
    }

    @Override
    protected void onStart() {
        // The priority applies to whichever thread calls onStart.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            initAudioRecord();
            // Set only after the recorder has started. If init fails it stays false, so execute
            // exits without touching the null recorder.
            runFlag = true;
            if (audioStatusCallback != null){
                audioStatusCallback.onStatus(0,"录音开始", "");
            }
        } catch (Exception e) {
            recordErrorFlag = true;
            MLog.e("initRecord error ", e);
            runFlag = false;
            e.printStackTrace();
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }

            if (audioErrorCallback != null) { // 录音初始化失败，可能没有录音权限
                audioErrorCallback.onError(2, "init audio record error, please check audioRecord permmission");
            }
        }
    }

    @Override
    protected void onStop() {
        // Also runs after a failed start, so status 1 follows even an error.
        releaseAudioRecord();
        MLog.d("录音器释放");
        if (audioStatusCallback != null){
            audioStatusCallback.onStatus(1,"录音结束", "");
        }
    }

    @Override
    protected void execute() {
        // The flag and interrupt status are checked between reads, so stopping takes effect after
        // at most one blocking read.
        while (!Thread.currentThread().isInterrupted() && runFlag) {
            // Reads that return fewer samples than the buffer holds, or an error code, are
            // dropped.
            if (audioRecord.read(readBuffer, 0, readBuffer.length) == readBuffer.length) {
                if (audioDataCallback != null) {
                    audioDataCallback.onData(2, readBuffer, AudioDataUtils.computeLevel(readBuffer));
                }
            }
        }
    }

    /**
     * 处理耳机插拔，适配
     */
    protected void proWiredHeadSet(){
        // With A2DP on, switches to communication mode with SCO. Otherwise it uses normal mode and
        // turns the speakerphone on only when no wired headset is plugged in.
        AudioManager audioManager = (AudioManager)CommonLib.getInstance().getContext().getSystemService(Context.AUDIO_SERVICE);
        if(audioManager.isBluetoothA2dpOn()){ // 蓝牙耳机等切到蓝牙模式
            MLog.i("AudioRecordTaskImpl, bluetooth is connected");
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }else{
            MLog.i("AudioRecordTaskImpl, bluetooth is not  connected,  WiredHeadsetOn : " + audioManager.isWiredHeadsetOn());
            // 开关置于正常模式
            audioManager.setMode(AudioManager.MODE_NORMAL);
            // 未插有线耳机时开启扬声器
            audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
        }

        MLog.i("AudioRecordTaskImpl cur audio mode :" + audioManager.getMode());
        if (audioManager.isWiredHeadsetOn()){
            MLog.i("耳机插拔状态： 插入");
        }else{
            MLog.i("耳机插拔状态： 拔出");
        }
    }

}
