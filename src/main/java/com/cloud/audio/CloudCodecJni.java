/*
 * Implements CodecJni by forwarding each supported call to a single Apm created in init. Codec,
 * resampler and OpenSL ES calls pass their arguments straight through and return Apm's result. The
 * AAC calls, volume, mute and the two callback setters do nothing. init must succeed before any
 * other call, since every forwarding method dereferences apm.
 */
package com.cloud.audio;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;

public class CloudCodecJni implements CodecJni{
	/**
	 * Stays null until init succeeds. If the Apm constructor throws, the exception is only logged,
	 * so later forwarding calls throw NullPointerException.
	 */
	private Apm apm;

	/**
	 * Failure is not propagated: callers get no exception and learn of a failed native creation
	 * only from the log.
	 */
	@Override
	public void init(int sample_rate, int aec_enable, int aecm_enable, int vad_enable, 
			int agc_enable, int level,int gain, int delay,boolean openslesFlag) {
		try {
            apm = new Apm(sample_rate, aec_enable, aecm_enable,vad_enable,agc_enable,level,gain,delay,openslesFlag);
        } catch (Exception e) {
            e.printStackTrace();
			MLog.e("new Apm error : " + e);
        }
	}

	/**
	 * Repeated calls reach Apm.close, which frees the native instance only the first time.
	 */
	@Override
	public void close() {
		apm.close();
	}

	/**
	 * AGC and VAD calls take no handle; they act through the one Apm built in init.
	 */
	@Override
	public int AGCSetAnalogLevel(int level) {
		return apm.AGCSetAnalogLevel(level);
	}

	@Override
	public int AGCAnalogLevel() {
		return apm.AGCAnalogLevel();
	}
	
	@Override
	public int VADActiveVoice(){
		return apm.VADActiveVoice();
	}
	
	@Override
	public int VADActiveVoiceRun(short[] pcm, int sampleHz){
		return apm.VADActiveVoiceRun(pcm, sampleHz);
	}
	
	@Override
	public int ProcessCaptureData(short[] nearEnd, int offset, int enable, int voice){
		return apm.ProcessCaptureData(nearEnd, offset, enable, voice);
	}

	/**
	 * Both overloads keep Apm's split between the offset and no-offset native variants instead of
	 * merging them here.
	 */
	@Override
	public int ProcessRenderData(short[] farEnd, int offset){
		return apm.ProcessRenderData(farEnd, offset);
	}
	
	@Override
	public int ProcessRenderData(short[] farEnd){
		return apm.ProcessRenderData(farEnd);
	}

	/**
	 * No codec or resampler handle returned below is stored in this class, so each must be passed
	 * back to its matching close method by the caller.
	 */
	@Override
	public long OpusEncodeCreat(int sampleRate, int channel) {
		return apm.OpusEncodeCreat(sampleRate, channel);
	}

	@Override
	public void OpusEncodeInit(long enc, int bitRate, int duration) {
		apm.OpusEncodeInit(enc, bitRate, duration);
	}

	@Override
	public int OpusEncodeRun(long enc, short[] inBuf, byte[] outBuf) {
		return apm.OpusEncodeRun(enc, inBuf, outBuf);
	}

	@Override
	public void OpusEncodeClose(long enc) {
		apm.OpusEncodeClose(enc);
	}

	@Override
	public long OpusDecodeCreat(int sampleRate) {
		return apm.OpusDecodeCreat(sampleRate);
	}

	@Override
	public int OpusDecodeRun(long dec, byte[] inBuf, short[] outBuf) {
		return apm.OpusDecodeRun(dec, inBuf, outBuf);
	}

	@Override
	public void OpusDecodeClose(long dec) {
		apm.OpusDecodeClose(dec);
	}

	@Override
	public long AMREncodeCreate(int dtx) {
		return apm.AMREncodeCreate(dtx);
	}

	@Override
	public int AMREncodeRun(long AMR_NB_Coder_Handle, short[] s8InBuf,
			byte[] s8OutBuf, int modeidx, int imSelect) {
		return apm.AMREncodeRun(AMR_NB_Coder_Handle, s8InBuf, s8OutBuf, modeidx, imSelect);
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
	public void AMRDecodeRun(long AMR_NB_Decoder_Handle, byte[] s8InAmrBuf,
			short[] s16OutPcmBuf, int[] consumeAndOutBuf) {
		apm.AMRDecodeRun(AMR_NB_Decoder_Handle, s8InAmrBuf, s16OutPcmBuf, consumeAndOutBuf);
	}

	@Override
	public void AMRDecodeClose(long AMR_NB_Decoder_Handl) {
		apm.AMRDecodeClose(AMR_NB_Decoder_Handl);
	}

	@Override
	public long ResampleCreate(int in_rate, int out_rate) {
		return apm.ResampleCreate(in_rate, out_rate);
	}

	@Override
	public void ResampleClose(long handle) {
		apm.ResampleClose(handle);
	}

	@Override
	public int ResampleRun(long handle, short[] in, int in_len, short[] out) {
		return apm.ResampleRun(handle, in, in_len, out);
	}

	/**
	 * The AMR-WB and bw_run calls from here go to Apm's public natives, since Apm offers no
	 * wrappers for them.
	 */
	@Override
	public void bw_run(short[] inData, short[] outData, int len)
	{
		apm.bw_run(inData, outData, len);
	}
	
	@Override
	public long AmrwbEncoder_open()
	{
		return apm.AmrwbEncoder_open();
	}
	
	@Override
	public int AmrwbEncoder_pcm2amr(long AMR_WB_Coder_Handle, short[] s8InBuf, byte[] s8OutBuf, int modeidx, int dtx)
	{
		return apm.AmrwbEncoder_pcm2amr(AMR_WB_Coder_Handle, s8InBuf, s8OutBuf, modeidx, dtx);
	}
	
    @Override
    public void AmrwbEncoder_close(long AMR_NB_Coder_Handle)
    {
    	apm.AmrwbEncoder_close(AMR_NB_Coder_Handle);
    }
    
    @Override
	public long AmrwbDecoder_open()
    {
    	return apm.AmrwbDecoder_open();
    }  
    
    @Override
	public int AmrwbDecoder_amr2pcm(long AMR_WB_Decoder_Handle, byte[] s8InAmrBuf, short[] s16OutPcmBuf, int[] consumeAndOutBuf)
    {
    	return apm.AmrwbDecoder_amr2pcm(AMR_WB_Decoder_Handle, s8InAmrBuf, s16OutPcmBuf, consumeAndOutBuf);
    }
    
    @Override
	public void AmrwbDecoder_close(long AMR_NB_Decoder_Handl)
    {
    	apm.AmrwbDecoder_close(AMR_NB_Decoder_Handl);
    }

	/**
	 * Each AAC call is a stub: open returns handle 0, run returns 0 without touching the buffers,
	 * and close ignores its handle.
	 */
	@Override
	public long AACEncoder_open(int smapleRate, int bitRate, int channel,
			int[] sampleSize) {
		//没AAC相关函数
		return 0;
	}

	@Override
	public int AACEncoder_run(long aacHandle, short[] inBuf, int sampleSize,
			byte[] outBuf, int outBufSize) {
		//没AAC相关函数
		return 0;
	}

	@Override
	public void AACEncoder_close(long aacHandle) {
		//没AAC相关函数
		
	}

	@Override
	public long AACDecoder_open() {
		//没AAC相关函数
		return 0;
	}

	@Override
	public int AACDecoder_run(long aacHandle, byte[] inBuf, int inLen,
			int offset, short[] outBuf, int[] outLen) {
		//没AAC相关函数
		return 0;
	}

	@Override
	public void AACDecoder_close(long aacHandle) {
		//没AAC相关函数
		
	}

	/**
	 * Invokes the same native call the Apm constructor made when openslesFlag was true.
	 */
	@Override
	public void process_opensles_enable() {
		apm.process_opensles_enable();
		
	}
	
	@Override
	public void process_opensles_echo_disable(int disable) {
		apm.process_opensles_echo_disable(disable);
		
	}

	/**
	 * Start, stop and status results come back from native code unchanged. This class tracks no
	 * play or record state, so every call reaches native code.
	 */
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
	public void process_opensles_putplaydata(short[] pcmData, int pcmDataSize) {
		apm.process_opensles_putplaydata(pcmData, pcmDataSize);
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

	/**
	 * The int result from native code is returned as is, with no check on pcmData's length here.
	 */
	@Override
	public int process_opensles_getrecorddata(short[] pcmData) {
		return apm.process_opensles_getrecorddata(pcmData);
	}

	/**
	 * Volume, mute and the data callbacks are accepted and discarded, because Apm has no native
	 * call to forward them to. Audio moves only through the explicit put and get methods.
	 */
	@Override
	public void process_opensles_setvolume(int volume) {}

	@Override
	public void process_opensles_setmute(boolean mute) {}

	@Override
	public void setAudioDataCallback(AudioDataCallback audioDataCallback) {}

	@Override
	public void setAudioDataObtain(AudioDataObtain<short[]> audioDataObtain) {}
}
