/*
 * Turns recorded PCM into an encoded file and forwards both the raw and the encoded data to the
 * caller. At start it installs its own data and status callbacks on the parent, and keeps the
 * caller's callbacks in separate fields. Each time the internal callbacks run, they do their own
 * work first and then pass the call on to the caller. When status 0 arrives, the file at
 * getFilePath is opened and, for a ".amr" path, an AMR header chosen by the sample rate is
 * written. Status 1 closes the file. PCM is encoded only if a subclass overrides resample to
 * return at least 80 samples and audioDataTransform is set.
 */
package com.norletix.audio.base;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.constants.AudioConstants;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioStatusCallback;

import java.nio.ByteBuffer;

/**
 * 录音实现，存储文件, 录音数据一般存储为 amr 格式
 */
public class AudioRecordFileTaskImpl extends AudioRecordTaskImpl {
    /**
     * Read by the status callback when recording starts, so it must be set before start. Being
     * volatile, a path set from another thread is still seen there.
     */
    protected volatile String filePath; // 如果录音，存储到本地文件地址

    /**
     * Holds 320 samples, e.g. two 160-sample frames, so resampling and encoding run once per 320
     * input samples.
     */
    private short[] pcmBuffer = new short[320];
    /**
     * Receives resample output; only the first count of samples that resample returns is used.
     */
    private short[] resampleBuffer = new short[1024];
    /**
     * Receives encoder output; the value transform returns says how many leading bytes are valid.
     */
    private byte[] transformedBuffer = new byte[1024];
    /**
     * Holds a copy of exactly the resampled samples. It is reallocated only when the count
     * changes, so a steady 160 keeps reusing one array.
     */
    private short[] resampledPcm;
    private ByteBuffer byteBuffer;
    private int pcmWriteIndex = 0; // pcmBuffer 中已写入的采样数
    /**
     * Caller's callbacks, kept here because the parent's callback slots hold the internal
     * callbacks below.
     */
    private AudioDataCallback dataCallback;
    private AudioStatusCallback statusCallback;
    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    /**
     * 8000 selects the narrowband AMR header and 16000 the wideband one; any other rate writes no
     * header. A value of -1 skips AudioTrack creation.
     */
    protected int audioSaveFileSampleSizeInHz = 8000;
    private AudioTrack audioTrack;
    /**
     * Set to twice the AudioTrack minimum buffer size for the rate.
     */
    private int audioTrackBufferSize;

    public AudioRecordFileTaskImpl() {
        audioStrorage = new AudioStrorageImpl();
    }

    /**
     * 重采样下子类实现
     *
     * @param src  原始 pcm 数据
     * @param dest 重采样后的 pcm 数据
     * @return 重采样后的采样数
     */
    protected int resample(short[] src, short[] dest) {
        return 0;
    }

    /**
     * 音频数据回调
     */
    private AudioDataCallback internalDataCallback = new AudioDataCallback() {
        @Override
        public void onData(int audioType, Object audioData, int level) {
            // 临时变量
            if (byteBuffer == null) {
                byteBuffer = ByteBuffer.allocate(1024);
            }
            byteBuffer.clear();
            switch (audioType) {
                case 2:
                    short[] pcmData = (short[]) audioData;
                    // A buffer is copied when it fits, so two 160-sample buffers or one of 320
                    // samples fill the 320-sample buffer.
                    if (pcmWriteIndex + pcmData.length <= pcmBuffer.length) {
                        System.arraycopy(pcmData, 0, pcmBuffer, pcmWriteIndex, pcmData.length);
                        pcmWriteIndex += pcmData.length;
                    } else {
                        pcmWriteIndex += pcmData.length;
                    }
                    if (audioDataTransform != null) {
                        // With 160-sample reads, the first call leaves the index at 160. The
                        // second reaches 320 and triggers one resample and encode.
                        if (pcmWriteIndex == pcmBuffer.length) {// 缓冲区写满后再重采样编码
                            // Reset before resampling so the next incoming buffer fills from
                            // offset 0.
                            pcmWriteIndex = 0;
                            int resample = resample(pcmBuffer, resampleBuffer);
                            if (resample >= 80) {// 采样数不足 80 时不编码
                                if (resampledPcm == null || resampledPcm.length != resample) {
                                    resampledPcm = new short[resample];
                                }
                                // Copying only the resample count keeps stale tail samples of
                                // resampleBuffer out of the encoder.
                                System.arraycopy(resampleBuffer, 0, resampledPcm, 0, resampledPcm.length);

                                int transform = audioDataTransform.transform(resampledPcm, transformedBuffer);
                                if (transform > 0) {
                                    // The caller gets a new array of exactly transform bytes
                                    // instead of the reused transformedBuffer.
                                    byte[] writeData = new byte[transform];
                                    System.arraycopy(transformedBuffer, 0, writeData, 0, writeData.length);
                                    writeAndNotify(writeData, writeData.length, level);
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }

            // Runs after any file write, so within one call the caller receives the encoded chunk
            // as type 4 before the raw buffer.
            if (dataCallback != null) {  // 写完数据，分发数据
                dataCallback.onData(audioType, audioData, level);
            }
        }

        // The same bytes go to the file and to the caller, so the stored data and the type 4 data
        // are identical.
        void writeAndNotify(byte writeData[], int size, int level) {
            if (audioStrorage != null) {// 保存本地文件
                audioStrorage.write(writeData);
            }
            if (dataCallback != null) {// 存储 和 编码 为同一笔数据
                dataCallback.onData(4, writeData, level);
            }
        }
    };
    /**
     * 录音状态回调：开始时创建文件，结束时关闭文件
     */
    private AudioStatusCallback internalStatusCallback = new AudioStatusCallback() {
        @Override
        public void onStatus(int status, String statusExtraInfo, String userDataObj) {
            MLog.i("AudioRecordFileTaskImpl onStatus :" + status + " statusInfo : " + statusExtraInfo);
            switch (status) {
                case 0:
                    if (audioStrorage != null) {
                        audioStrorage.enable(true);
                        // The path must be set before open, because open builds the file from it.
                        audioStrorage.setFilePath(getFilePath());
                        audioStrorage.open();
                        String filePath = getFilePath();
                        // Written right after open, so the header comes before every encoded
                        // frame.
                        if (filePath != null && filePath.endsWith(".amr")) {
                            switch (audioSaveFileSampleSizeInHz) {
                                case 8000:
                                    audioStrorage.write(AudioConstants.AMR_HEAD);
                                    break;
                                case 16000:
                                    audioStrorage.write(AudioConstants.AMR_HEAD_WB);
                                    break;
                            }
                        }
                    }
                    // Also runs when storage is null; the track uses the save rate, mono, 16-bit.
                    initAudioTrack();
                    break;
                case 1:
                    if (audioStrorage != null) {
                        audioStrorage.close();
                    }
                    // Releasing here lets the next status 0 create a fresh track.
                    releaseAudioTrack();
                    break;
                case 2:
                    if (audioErrorCallback != null) {
                    }
                    break;
            }
            // Forwarded last, so the file is already open when the caller sees status 0 and
            // already closed when it sees status 1.
            if (statusCallback != null) {
                statusCallback.onStatus(status, statusExtraInfo, userDataObj);
            }
        }
    };

    @Override
    protected void onStart() {
        // Installed before super.onStart, which reports status 0 and starts delivering data, so no
        // early callback can bypass storage.
        super.setAudioDataCallback(internalDataCallback);
        super.setAudioStatusCallback(internalStatusCallback); // 和父类回调绑定

        if (audioStrorage != null) {
            // Storage errors go to the same error callback as recording errors.
            audioStrorage.setAudioErrorCallback(audioErrorCallback);// 和错误回调绑定
        }
        // Each recording starts with a fresh, empty 320-sample buffer.
        pcmBuffer = new short[320];
        pcmWriteIndex = 0;
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * 设置录音文件保存路径
     *
     * @param filePath
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * 录音文件保存路径
     *
     * @return
     */
    public String getFilePath() {
        return filePath;
    }

    @Override
    public void setAudioStatusCallback(AudioStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    @Override
    public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
        this.dataCallback = audioDataCallback;
    }

    /**
     * Creates and plays a track only if none exists and the rate is not -1, so repeated calls
     * before a release do nothing.
     */
    public void initAudioTrack() {
        if (audioTrack == null && audioSaveFileSampleSizeInHz != -1) {
            audioTrackBufferSize = AudioTrack.getMinBufferSize(audioSaveFileSampleSizeInHz,
                    channelConfig, AudioFormat.ENCODING_PCM_16BIT) * 2;
            audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL,
                    audioSaveFileSampleSizeInHz, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, audioTrackBufferSize,
                    AudioTrack.MODE_STREAM);
            audioTrack.play();
        }
    }

    /**
     * If stop throws, the exception is only logged, so release still runs. The field is then
     * cleared so initAudioTrack can create a new track.
     */
    private void releaseAudioTrack() {
        if (audioTrack != null) {
            audioTrack.flush();
            try {
                audioTrack.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                MLog.e("error", e);
            } catch (Exception e) {
                e.printStackTrace();
                MLog.e("error", e);
            }
            audioTrack.release();
            audioTrack = null;
        }
    }

}
