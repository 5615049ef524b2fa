/*
 * Declares what a codec implementation offers, with no state of its own: encoding and decoding
 * through handles, echo cancellation, resampling, voice activity detection and gain settings.
 */
package com.norletix.audio.codec.interfaces;

import com.norletix.audio.codec.config.CodecParam;

/**
 * A codec and processor of I (PCM) to O (encoded) over native handles. Types: 0 AMR-NB, 1 Opus,
 * 3 AAC, 4 AMR-WB.
 */
public interface ICodec<I, O> {
    void setParams(CodecParam codecParam);

    CodecParam getParams();

    void setAgc(int agcModel, int gain);

    void init();

    void release();

    /**
     * A handle from a create call goes back into encoder or decode, and then into the matching
     * destroy call with the same codec type.
     */
    long createEncodeHandle(int audioCodecType, int duration);

    long createEncodeHandle(int audioCodecType, int dtx, int duration);

    long createDecodeHandle(int audioCodecType);

    void destroyEncodeHandle(long encHandle, int audioCodecType);

    void destroyDecodeHandle(long decHandle, int audioCodecType);

    int encoder(long encHandle, int audioCodecType, I inputData, O outputData);

    int encoder(long encHandle, int audioCodecType, I inputData, O outputData, int rateLevel);

    int decode(long decHandle, int audioCodecType, O inputData, I outputData);

    I echoCancellation(I s);

    int echoCancellationIn(I s);

    int echoCancellationOut(I s);

    void setRenderData(I s);

    /**
     * The returned handle is the one that resample and resampleRelease take.
     */
    long resampleInit(int frameLen, int resampleLen);

    void resampleRelease(long resampleHandle);

    int resample(long resampleHandle, I input, I output);

    int vadActiveVoiceRun(I inputData, int sampleSizeInHz);

    void bwRun(I inputData, I outputData);
}
