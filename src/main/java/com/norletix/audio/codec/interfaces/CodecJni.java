/*
 * Declares the native calls the codec layer makes: echo cancellation, gain control and voice
 * detection on 16-bit PCM, encoders and decoders for Opus, AMR-NB, AMR-WB and AAC, a resampler,
 * and OpenSL ES playback and capture. Each codec and the resampler follow one pattern: a create or
 * open call returns a long handle, the run calls take that handle, and a close call frees it. init
 * takes the processing switches and levels. The two setters attach the Java objects that receive
 * audio data and that are pulled for data to play.
 */
package com.norletix.audio.codec.interfaces;

import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;

/**
 * The native audio library as the codec sees it: processing (AEC, AGC, VAD), the Opus, AMR-NB,
 * AMR-WB and AAC codecs over long handles, the resampler and OpenSL ES playback and capture.
 */
public interface CodecJni {
    void init(int sample_rate, int aec_enable, int aecm_enable, int vad_enable, int agc_enable, int level, int gain, int delay, boolean openslesFlag);
    void close();
    int AGCSetAnalogLevel(int level);
    int AGCAnalogLevel();
    int VADActiveVoice();
    int VADActiveVoiceRun(short[] data, int szhz);
    int ProcessCaptureData(short[] near_end, int near_size, int farEndOn, int hasPcm);
    int ProcessRenderData(short[] far_end, int far_size);
    int ProcessRenderData(short[] far_end);
    /**
     * OpusEncodeInit and OpusEncodeRun take the handle this returns, and OpusEncodeClose frees it.
     */
    long OpusEncodeCreat(int sample_rate, int channels);
    void OpusEncodeInit(long enc, int bitrate, int duration);
    int OpusEncodeRun(long enc, short[] input, byte[] output);
    void OpusEncodeClose(long enc);
    long OpusDecodeCreat(int sample_rate);
    int OpusDecodeRun(long dec, byte[] input, short[] output);
    void OpusDecodeClose(long dec);
    long AMREncodeCreate(int dtx);
    int AMREncodeRun(long AMR_NB_Coder_Handle, short[] s8InBuf, byte[] s8OutBuf, int modeidx, int imSelect);
    void AMREncodeClose(long AMR_NB_Coder_Handle);
    long AMRDecodeCreate();
    /**
     * Returns nothing; its results come back only through s16OutPcmBuf and consumeAndOutBuf.
     */
    void AMRDecodeRun(long AMR_NB_Decoder_Handle, byte[] s8InAmrBuf, short[] s16OutPcmBuf, int[] consumeAndOutBuf);
    void AMRDecodeClose(long AMR_NB_Decoder_Handl);
    /**
     * Each handle is tied to one input and output rate; ResampleClose frees it.
     */
    long ResampleCreate(int in_rate, int out_rate);
    void ResampleClose(long handle);
    int ResampleRun(long handle, short[] in, int in_len, short[] out);
    void bw_run(short[] in, short[] out, int len);
    long AmrwbEncoder_open();
    int AmrwbEncoder_pcm2amr(long AMR_WB_Coder_Handle, short[] s8InBuf, byte[] s8OutBuf, int modeidx, int dtx);
    void AmrwbEncoder_close(long AMR_NB_Coder_Handle);
    long AmrwbDecoder_open();
    int AmrwbDecoder_amr2pcm(long AMR_WB_Decoder_Handle, byte[] s8InAmrBuf, short[] s16OutPcmBuf, int[] consumeAndOutBuf);
    void AmrwbDecoder_close(long AMR_NB_Decoder_Handl);
    long AACEncoder_open(int smapleRate, int bitRate, int channel, int[] sampleSize);
    int AACEncoder_run(long aacHandle, short[] inBuf, int sampleSize, byte[] outBuf, int outBufSize);
    void AACEncoder_close(long aacHandle);
    long AACDecoder_open();
    int AACDecoder_run(long aacHandle, byte[] inBuf, int inLen, int offset, short[] outBuf, int[] outLen);
    void AACDecoder_close(long aacHandle);
    void process_opensles_enable();
    void process_opensles_echo_disable(int disable);
    int process_opensles_playstart();
    int process_opensles_playstop();
    int process_opensles_isplayrunning();
    /**
     * Queues PCM for the OpenSL ES player to play.
     */
    void process_opensles_putplaydata(short[] data, int data_len);
    int process_opensles_recordstart();
    int process_opensles_recordstop();
    int process_opensles_isrecordrunning();
    int process_opensles_getrecorddata(short[] data);
    void process_opensles_setvolume(int volume);
    void process_opensles_setmute(boolean mute);
    /**
     * The object that receives audio, as type 2 PCM or type 4 encoded blocks.
     */
    void setAudioDataCallback(AudioDataCallback audioDataCallback);
    /**
     * The source the OpenSL ES player pulls from; it returns null when nothing is ready.
     */
    void setAudioDataObtain(AudioDataObtain<short[]> audioDataObtain);
}
