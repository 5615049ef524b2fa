/*
 * Wraps CodecJni native calls for a single audio pipeline. setParams derives fixed mono, 16-bit,
 * 10 ms frame figures from CodecParam; init starts native processing once, and release closes it.
 * Codec handles are created, run and destroyed through switches on an integer type, where 1
 * reaches the Opus calls, 0 AMR, 3 AAC and 4 AMR-WB. Each switch returns -1 or does nothing when
 * the instance is not initialized or the type is unknown. echoCancellation and setRenderData cut a
 * buffer into aecLoopCount chunks of 160 samples for native capture and render processing. Most
 * methods are gated on the shared initialized flag; resample, vadActiveVoiceRun and bwRun are not.
 */
package com.norletix.audio.codec.handler;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.codec.interfaces.ICodec;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;
import com.norletix.audio.model.AudioParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioCodecImpl implements ICodec<short[], byte[]> {
    /**
     * These flags are passed to native init as ints and compared against AudioParam.C_TRUE in the
     * processing loops. No setter changes them here.
     */
    private int aecEnabled = 1;
    private int nsEnabled = 0;
    private int vadEnabled = 0;
    private int agcEnabled = 1;
    private int nsLevel = 3;
    private int agcLevel = 3;
    private CodecParam params;
    private int samplesPerFrame;
    private int sampleRateHz;
    private int channelCount;
    private int frameDurationMs;
    private int framesPerSecond;
    private int bitsPerSample;
    private int bytesPerFrame;
    private int samplesPerChannelFrame;
    private int aecLoopCount;
    /**
     * This frame length is passed to native init.
     */
    private int jniFrameLength = 150;
    private int processingDelay;
    private int[] aacSampleSizes;
    private boolean initialized = false;

    private short[] buffer_in;
    private short[] buffer_out;
    private CodecJni codecJni;
    /**
     * These lists are allocated but never read or written in this class.
     */
    private List<Long> encodeHandleList = Collections.synchronizedList(new ArrayList<Long>());
    private List<Long> decodeHandleList = Collections.synchronizedList(new ArrayList<Long>());

    public AudioCodecImpl(CodecJni codecJni) {
        this.codecJni = codecJni;
    }

    @Override
    public void setParams(CodecParam codecParam) {
        this.params = codecParam;
        initFrameParams();
    }

    @Override
    public CodecParam getParams() {
        return params;
    }

    /**
     * For example, with sampleSizeInHz at 16000: framesPerSecond is 1000/10 = 100, samplesPerFrame
     * and samplesPerChannelFrame are both 16000/100 = 160, and bytesPerFrame is 1*(16/8) = 2.
     * aecLoopCount is copied here, so setParams must run before echoCancellation or setRenderData.
     */
    private void initFrameParams() {
        channelCount = 1;
        bitsPerSample = 16;
        sampleRateHz = params.sampleSizeInHz;
        frameDurationMs = 10;
        framesPerSecond = 1000 / frameDurationMs;
        processingDelay = 10;
        aecLoopCount = params.aecLoopCount;
        MLog.i("aecLoopCount : " + aecLoopCount);
        samplesPerFrame = (channelCount * sampleRateHz) / framesPerSecond;
        bytesPerFrame = channelCount * (bitsPerSample / 8);
        samplesPerChannelFrame = sampleRateHz / framesPerSecond;
    }

    /**
     * The body does nothing in either case, so the arguments have no effect.
     */
    @Override
    public void setAgc(int agcModel, int gain) {
        if (initialized) {
        }
    }

    /**
     * initialized is set before the native call. An exception from native init is printed, yet the
     * instance still counts as initialized, and repeat calls do nothing.
     */
    @Override
    public void init() {
        if (!initialized) {
            initialized = true;
            try {
                codecJni.init(sampleRateHz, aecEnabled, nsEnabled, vadEnabled, agcEnabled, nsLevel, agcLevel, jniFrameLength, params.jniPlayRecordFlag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After close, codecJni is set to null. Handle calls then hit the cleared flag, and
     * vadActiveVoiceRun and bwRun, which test codecJni instead, return -1 or do nothing.
     */
    @Override
    public void release() {
        synchronized (this) {
            if (initialized) {
                MLog.i("opus codec release");
                initialized = false;
                if (codecJni != null) {
                    codecJni.close();
                }
                MLog.i("opus codec release finish");
                codecJni = null;
            }
        }
    }

    @Override
    public long createEncodeHandle(int audioCodecType, int duration) {
        long encHandle = -1;

        if (initialized) {
            switch (audioCodecType) {
                case 1:
                    encHandle = codecJni.OpusEncodeCreat(sampleRateHz, 1);//创建编码句柄
                    codecJni.OpusEncodeInit(encHandle, 24000,
                            duration);
                    MLog.i("create opus encode handle : " + encHandle);
                    break;
                case 0:
                    // This overload fixes the AMR creation argument at 1. The dtx overload passes
                    // the caller's value instead.
                    encHandle = codecJni.AMREncodeCreate(1);//创建编码句柄
                    MLog.i("create amr encode handle : " + encHandle);
                    break;
                case 3:
                    aacSampleSizes = new int[2];
                    MLog.d("sampleSize AACEncoder_open");
                    encHandle = codecJni.AACEncoder_open(params.sendSampleSizeInHz, 20000,
                            1, aacSampleSizes);//获取编码信息
                    params.aacPcmEncodeLen = aacSampleSizes[0];
                    MLog.d("encHandle : " + encHandle + " sampleSize[0] = " + aacSampleSizes[0] + "  sampleSize[1] = " + aacSampleSizes[1]);
                    break;
                case 4:
                    encHandle = codecJni.AmrwbEncoder_open();
                    MLog.i("create amr wb encode handle : " + encHandle);
                    break;
                default:
                    break;
            }
        }
        return encHandle;
    }

    @Override
    public long createEncodeHandle(int audioCodecType, int dtx, int duration) {
        long encHandle = -1;

        if (initialized) {
            switch (audioCodecType) {
                case 1:
                    encHandle = codecJni.OpusEncodeCreat(sampleRateHz, 1);//创建编码句柄
                    codecJni.OpusEncodeInit(encHandle, 24000,
                            duration);
                    MLog.i("create opus encode handle : " + encHandle);
                    break;
                case 0:
                    encHandle = codecJni.AMREncodeCreate(dtx);//创建编码句柄
                    MLog.i("create amr encode handle : " + encHandle);
                    break;
                case 3:
                    aacSampleSizes = new int[2];
                    MLog.d("sampleSize AACEncoder_open");
                    encHandle = codecJni.AACEncoder_open(params.sendSampleSizeInHz, 20000,
                            1, aacSampleSizes);//获取编码信息
                    params.aacPcmEncodeLen = aacSampleSizes[0];
                    MLog.d("encHandle : " + encHandle + " sampleSize[0] = " + aacSampleSizes[0] + "  sampleSize[1] = " + aacSampleSizes[1]);
                    break;
                case 4:
                    encHandle = codecJni.AmrwbEncoder_open();
                    MLog.i("create amr wb encode handle : " + encHandle);
                    break;
                default:
                    break;
            }
        }
        return encHandle;
    }

    @Override
    public long createDecodeHandle(int audioCodecType) {
        long decHandle = -1;
        if (initialized) {
            switch (audioCodecType) {
                case 1:
                    //获取解码句柄
                    decHandle = codecJni.OpusDecodeCreat(sampleRateHz);
                    MLog.i("create opus decode : " + decHandle);
                    break;
                case 0:
                    //获取解码句柄
                    decHandle = codecJni.AMRDecodeCreate();
                    MLog.i("create amr decode : " + decHandle);
                    break;
                case 3:
                    decHandle = codecJni.AACDecoder_open();
                    MLog.i("create aac decode : " + decHandle);
                    break;
                case 4:
                    decHandle = codecJni.AmrwbDecoder_open();
                    MLog.i("create amr wb decode : " + decHandle);
                    break;
                default:
                    break;
            }
        }
        return decHandle;
    }

    @Override
    public void destroyEncodeHandle(long encHandle, int audioCodecType) {
        //编码器关闭
        if (initialized) {
            switch (audioCodecType) {
                case 1:
                    codecJni.OpusEncodeClose(encHandle);
                    break;
                case 0:
                    codecJni.AMREncodeClose(encHandle);
                    break;
                case 3:
                    codecJni.AACEncoder_close(encHandle);
                    break;
                case 4:
                    codecJni.AmrwbEncoder_close(encHandle);
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void destroyDecodeHandle(long decHandle, int audioCodecType) {
        if (initialized) {
            switch (audioCodecType) {
                case 1:
                    codecJni.OpusDecodeClose(decHandle);
                    break;
                case 0:
                    codecJni.AMRDecodeClose(decHandle);
                    break;
                case 3:
                    codecJni.AACDecoder_close(decHandle);
                    break;
                case 4:
                    codecJni.AmrwbDecoder_close(decHandle);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int encoder(long encHandle, int audioCodecType, short[] inputData, byte[] outputData) {
        int encodeLen = -1;
        if (initialized) {
            switch (audioCodecType) {
                case 1:
                    encodeLen = codecJni.OpusEncodeRun(encHandle, inputData,
                            outputData);
                    break;
                case 0:
                    encodeLen = codecJni.AMREncodeRun(encHandle, inputData, outputData,
                            7, 0);
                    break;
                default:
                    break;
            }
        }
        return encodeLen;
    }

    @Override
    public int encoder(long encHandle, int audioCodecType, short[] inputData, byte[] outputData, int rateLevel) {
        int encodeLen = -1;
        if (initialized) {
            switch (audioCodecType) {
                case 1:
                    encodeLen = codecJni.OpusEncodeRun(encHandle, inputData,
                            outputData);
                    break;
                case 0:
                    encodeLen = codecJni.AMREncodeRun(encHandle, inputData, outputData,
                            7, rateLevel);
                    break;
                case 3:
                    encodeLen = codecJni.AACEncoder_run(encHandle, inputData, aacSampleSizes[0], outputData, outputData.length);
                    break;
                case 4:
                    encodeLen = codecJni.AmrwbEncoder_pcm2amr(encHandle, inputData, outputData, Pcm2AmrRateLevel.amrWbMode[4], rateLevel);
                    break;
                default:
                    break;
            }
        }
        return encodeLen;
    }

    @Override
    public int decode(long decHandle, int audioCodecType, byte[] inputData, short[] outputData) {
        int pcmLen = -1;
        if (initialized && (inputData != null) && outputData != null) {
            int[] param = new int[2];
            switch (audioCodecType) {
                case 1:
                    pcmLen = codecJni.OpusDecodeRun(decHandle, inputData, outputData);
                    break;
                case 0:
                    codecJni.AMRDecodeRun(decHandle, inputData, outputData, param);
                    pcmLen = param[1];
                    break;
                case 3:
                    int[] channelParam = new int[3];
                    codecJni.AACDecoder_run(decHandle, inputData, inputData.length, 0, outputData, channelParam);
                    pcmLen = channelParam[0];
                    break;
                case 4:
                    codecJni.AmrwbDecoder_amr2pcm(decHandle, inputData, outputData, param);
                    pcmLen = param[1];
                    break;
                default:
                    break;
            }
        }
        return pcmLen;
    }


    @Override
    public short[] echoCancellation(short[] s) {
        short[] result_temp = null;
        if (initialized) {
            int aecPos;
            if (buffer_in == null) {
                buffer_in = new short[160];
            }
            int value = 200;
            for (int index = 0; index < aecLoopCount; index++) {
                aecPos = s.length * index / aecLoopCount;
                System.arraycopy(s, aecPos, buffer_in, 0,
                        buffer_in.length);
                if (agcEnabled == AudioParam.C_TRUE) {
                    codecJni.AGCSetAnalogLevel(value);
                }
                // The chunk offset and params.voice go to native capture processing along with the
                // chunk.
                codecJni.ProcessCaptureData(buffer_in, aecPos, 1, params.voice);
                System.arraycopy(buffer_in, 0, s, aecPos,
                        buffer_in.length);
                if (agcEnabled == AudioParam.C_TRUE) {
                    value = codecJni.AGCAnalogLevel();
                }
                if (vadEnabled == AudioParam.C_TRUE) {
                    int voice = codecJni.VADActiveVoice();
                    if (voice == AudioParam.C_FALSE) {

                    }
                }
            }
            result_temp = s;
        }
        return result_temp;
    }

    @Override
    public int echoCancellationIn(short[] s) {
        return -1;
    }

    @Override
    public int echoCancellationOut(short[] s) {
        return -1;
    }

    @Override
    public void setRenderData(short[] s) {
        if (initialized) {
            if (s != null) {
                int aecPos;
                if (buffer_out == null) {
                    buffer_out = new short[160];
                }
                for (int index = 0; index < aecLoopCount; index++) {
                    aecPos = s.length * index / aecLoopCount;
                    System.arraycopy(s, aecPos, buffer_out, 0,
                            buffer_out.length);
                    if (aecEnabled == AudioParam.C_TRUE || nsEnabled == AudioParam.C_TRUE) {
                        codecJni.ProcessRenderData(buffer_out, aecPos);
                    }
                }

            }
        }
    }

    @Override
    public long resampleInit(int frameLen, int resampleLen) {
        long handle = -1;
        if (initialized) {
            MLog.i("resampleInit");
            handle = codecJni.ResampleCreate(frameLen, resampleLen);
        }
        return handle;
    }

    @Override
    public void resampleRelease(long resampleHandle) {
        if (initialized && (resampleHandle != -1)) {
            MLog.i("resampleRelease");
            codecJni.ResampleClose(resampleHandle);
        }
    }

    @Override
    public int resample(long resampleHandle, short[] input, short[] output) {
        return codecJni.ResampleRun(resampleHandle, input, input.length,
                output);
    }

    @Override
    public int vadActiveVoiceRun(short[] inputData, int sampleSizeInHz) {
        int result = -1;
        if (codecJni != null) {
            result = codecJni.VADActiveVoiceRun(inputData, sampleSizeInHz);
        }
        return result;
    }

    @Override
    public void bwRun(short[] inputData, short[] outputData) {
        if (codecJni != null) {
            codecJni.bw_run(inputData, outputData, inputData.length);
        }
    }
}
