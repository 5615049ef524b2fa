/*
 * Implements the CodecJni interface on top of one Apm, forwarding nearly every call to it
 * unchanged. init must succeed before anything else is called: if the Apm constructor throws, the
 * error is logged and apm stays null, so later forwarding calls throw NullPointerException. The
 * AAC methods are stubs that return 0 or do nothing, so AAC open yields a 0 handle. Callback and
 * provider setters go to static Apm fields and therefore affect every Apm in the process.
 */
package com.smart.audio;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;

public class SmartCodecJni implements CodecJni {
    /**
     * Created only by init; every other method dereferences it without a null check.
     */
    private Apm apm = null;
    @Override
    public void init(int sample_rate, int aec_enable, int aecm_enable, int vad_enable, int agc_enable, int level, int gain, int delay, boolean openslesFlag) {
        try {
            apm = new Apm(sample_rate, aec_enable, aecm_enable, vad_enable, agc_enable, level, gain, delay, openslesFlag);
        } catch (Exception e) {
            e.printStackTrace();
            MLog.e("new Apm error : " + e);
        }
    }

    @Override
    public void close() {
        // apm is kept after closing, and a second close is harmless because Apm.close frees the
        // native instance only once.
        apm.close();
    }

    @Override
    public int AGCSetAnalogLevel(int level) {
        return apm.AGCSetAnalogLevel(level);
    }

    @Override
    public int AGCAnalogLevel() {
        return apm.AGCAnalogLevel();
    }

    @Override
    public int VADActiveVoice() {
        return apm.VADActiveVoice();
    }

    @Override
    public int VADActiveVoiceRun(short[] data, int szhz) {
        return apm.VADActiveVoiceRun(data,szhz);
    }

    @Override
    public int ProcessCaptureData(short[] near_end, int near_size, int farEndOn, int hasPcm) {
        // Capture processing goes through the Apm instance created by init, using the sample rate
        // and feature switches chosen there.
        return apm.ProcessCaptureData(near_end,near_size, farEndOn, hasPcm);
    }

    @Override
    public int ProcessRenderData(short[] far_end, int far_size) {
        return apm.ProcessRenderData(far_end,far_size);
    }

    @Override
    public int ProcessRenderData(short[] far_end) {
        return apm.ProcessRenderData(far_end);
    }

    @Override
    public long OpusEncodeCreat(int sample_rate, int channels) {
        // Returns a new native encoder handle that the caller owns and must release with
        // OpusEncodeClose; closing the Apm does not release it.
        return apm.OpusEncodeCreat(sample_rate,channels);
    }

    @Override
    public void OpusEncodeInit(long enc, int bitrate, int duration) {
        apm.OpusEncodeInit(enc,bitrate,duration);
    }

    @Override
    public int OpusEncodeRun(long enc, short[] input, byte[] output) {
        // Apm encodes the whole input array as one frame, using input.length as the sample count.
        return apm.OpusEncodeRun(enc,input,output);
    }

    @Override
    public void OpusEncodeClose(long enc) {
        apm.OpusEncodeClose(enc);
    }

    @Override
    public long OpusDecodeCreat(int sample_rate) {
        return apm.OpusDecodeCreat(sample_rate);
    }

    @Override
    public int OpusDecodeRun(long dec, byte[] input, short[] output) {
        return apm.OpusDecodeRun(dec,input,output);
    }

    @Override
    public void OpusDecodeClose(long dec) {
        apm.OpusDecodeClose(dec);
    }

    @Override
    public long AMREncodeCreate(int dtx) {
        // Handles from AMREncodeCreate belong to the caller and are released only by
        // AMREncodeClose.
        return apm.AMREncodeCreate(dtx);
    }

    @Override
    public int AMREncodeRun(long AMR_NB_Coder_Handle, short[] s8InBuf, byte[] s8OutBuf, int modeidx, int imSelect) {
        return apm.AMREncodeRun(AMR_NB_Coder_Handle,s8InBuf,s8OutBuf,modeidx,imSelect);
    }

    @Override
    public void AMREncodeClose(long AMR_NB_Coder_Handle) {
        apm.AMREncodeClose(AMR_NB_Coder_Handle);
    }

    @Override
    public long AMRDecodeCreate() {
        return apm.AMRDecodeCreate();
    }

    @Override
    public void AMRDecodeRun(long AMR_NB_Decoder_Handle, byte[] s8InAmrBuf, short[] s16OutPcmBuf, int[] consumeAndOutBuf) {
        // Decoding results come back through s16OutPcmBuf and consumeAndOutBuf, since there is no
        // return value.
        apm.AMRDecodeRun(AMR_NB_Decoder_Handle,s8InAmrBuf,s16OutPcmBuf,consumeAndOutBuf);
    }

    @Override
    public void AMRDecodeClose(long AMR_NB_Decoder_Handl) {
        apm.AMRDecodeClose(AMR_NB_Decoder_Handl);
    }

    @Override
    public long ResampleCreate(int in_rate, int out_rate) {
        return apm.ResampleCreate(in_rate,out_rate);
    }

    @Override
    public void ResampleClose(long handle) {
        apm.ResampleClose(handle);
    }

    @Override
    public int ResampleRun(long handle, short[] in, int in_len, short[] out) {
        return apm.ResampleRun(handle, in,in_len,out);
    }

    @Override
    public void bw_run(short[] in, short[] out, int len) {
        // Forwards straight to the public native bw_run on Apm, which writes len samples of output
        // into out.
        apm.bw_run(in,out,len);
    }

    @Override
    public long AmrwbEncoder_open() {
        // The AMR-WB calls go to Apm's public natives directly, with no wrapper methods in
        // between.
        return apm.AmrwbEncoder_open();
    }

    @Override
    public int AmrwbEncoder_pcm2amr(long AMR_WB_Coder_Handle, short[] s8InBuf, byte[] s8OutBuf, int modeidx, int dtx) {
        return apm.AmrwbEncoder_pcm2amr(AMR_WB_Coder_Handle, s8InBuf,s8OutBuf,modeidx,dtx);
    }

    @Override
    public void AmrwbEncoder_close(long AMR_NB_Coder_Handle) {
        apm.AmrwbEncoder_close(AMR_NB_Coder_Handle);
    }

    @Override
    public long AmrwbDecoder_open() {
        return apm.AmrwbDecoder_open();
    }

    @Override
    public int AmrwbDecoder_amr2pcm(long AMR_WB_Decoder_Handle, byte[] s8InAmrBuf, short[] s16OutPcmBuf, int[] consumeAndOutBuf) {
        return apm.AmrwbDecoder_amr2pcm(AMR_WB_Decoder_Handle,s8InAmrBuf,s16OutPcmBuf,consumeAndOutBuf);
    }

    @Override
    public void AmrwbDecoder_close(long AMR_NB_Decoder_Handl) {
        apm.AmrwbDecoder_close(AMR_NB_Decoder_Handl);
    }

    @Override
    public long AACEncoder_open(int smapleRate, int bitRate, int channel, int[] sampleSize) {
        // AAC is not backed by native code here: open always returns a 0 handle and the run
        // methods always return 0.
        return 0;
    }

    @Override
    public int AACEncoder_run(long aacHandle, short[] inBuf, int sampleSize, byte[] outBuf, int outBufSize) {
        return 0;
    }

    /**
     * Does nothing, matching the stub open that never hands out a real handle.
     */
    @Override
    public void AACEncoder_close(long aacHandle) {

    }

    @Override
    public long AACDecoder_open() {
        return 0;
    }

    @Override
    public int AACDecoder_run(long aacHandle, byte[] inBuf, int inLen, int offset, short[] outBuf, int[] outLen) {
        return 0;
    }

    @Override
    public void AACDecoder_close(long aacHandle) {

    }

    @Override
    public void process_opensles_enable() {
        // Enables OpenSL ES mode on the existing instance, after the constructor may already have
        // enabled it.
        apm.process_opensles_enable();
    }

    @Override
    public void process_opensles_echo_disable(int disable) {
        apm.process_opensles_echo_disable(disable);
    }

    @Override
    public int process_opensles_playstart() {
        return apm.process_opensles_playstart();
    }

    @Override
    public int process_opensles_playstop() {
        return apm.process_opensles_playstop();
    }

    @Override
    public int process_opensles_isplayrunning() {
        return apm.process_opensles_isplayrunning();
    }

    @Override
    public void process_opensles_putplaydata(short[] data, int data_len) {
        // Queues data_len samples for playback through the Apm instance's OpenSL ES path.
        apm.process_opensles_putplaydata(data,data_len);
    }

    @Override
    public int process_opensles_recordstart() {
        return apm.process_opensles_recordstart();
    }

    @Override
    public int process_opensles_recordstop() {
        return apm.process_opensles_recordstop();
    }

    @Override
    public int process_opensles_isrecordrunning() {
        return apm.process_opensles_isrecordrunning();
    }

    @Override
    public int process_opensles_getrecorddata(short[] data) {
        // The int result is returned from native code unchanged.
        return apm.process_opensles_getrecorddata(data);
    }

    @Override
    public void process_opensles_setvolume(int volume) {
        apm.process_opensles_setvolume(volume);
    }

    @Override
    public void process_opensles_setmute(boolean mute) {
        apm.process_opensles_setmute(mute);
    }


    @Override
    public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
        // Stored in a static Apm field, so it replaces the record callback for all Apm instances,
        // not just this one.
        apm.setAudioDataCallback(audioDataCallback);
    }

    @Override
    public void setAudioDataObtain(AudioDataObtain<short[]> audioDataObtain) {
        // Also stored statically; Apm's static play-data helpers read this provider.
        apm.setAudioDataObtain(audioDataObtain);
    }

}
