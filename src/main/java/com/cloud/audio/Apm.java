/*
 * Wraps one native audio-processing instance, plus JNI entry points for Opus, AMR, AMR-WB,
 * resampling and a jitter buffer. The constructor creates and configures the native instance.
 * close, guarded by _init, releases it, and finalize calls close as a fallback. The processing,
 * VAD and AGC wrappers take no handle. The codec, resampler and jitter methods return a long
 * handle that the caller must pass to the matching run and close calls. Most wrappers forward
 * their arguments unchanged to a native method.
 */
package com.cloud.audio;

import com.lib.commonlib.utils.MLog;

public class Apm {
	 /**
	  * True only from a successful constructor run until the first close, so FreeApmInstance is
	  * not reached a second time through a repeated close or through finalize.
	  */
	 private boolean _init = false;
	 private long objData;
	 /**
	  * Creation must return exactly 1. Any other value throws before anything else runs, and _init
	  * stays false. When openslesFlag is set, process_opensles_enable runs after creation and
	  * before InitApmInstance, which then receives the remaining arguments unchanged.
	  */
	 public Apm(int sample_rate, int aec_enable, int aecm_enable,
				int vad_enable, int agc_enable, int level,int gain,int delay,boolean openslesFlag) throws Exception {
		 if (CreateApmInstance(sample_rate) != 1) {
	            throw new Exception("create apm failed!");
	        }
		 if(openslesFlag)
		 {
			 MLog.i("process_opensles_enable");
		     process_opensles_enable();
		 }
		 InitApmInstance(aec_enable,aecm_enable,vad_enable,agc_enable,level,gain,delay);
	     _init=true;
	 }
	 /**
	  * Idempotent: the first call frees the native instance and clears _init, and later calls do
	  * nothing.
	  */
	 public void close(){
		 if (_init) {
            FreeApmInstance();
            _init = false;
	    }
	 }
	public int AGCSetAnalogLevel(int level){
		return agc_set_analog_level(level);
	}
	public int AGCAnalogLevel(){
		return agc_analog_level();
	}
	public int VADActiveVoice(){
		return vad_active_voice();
	}
	public int VADActiveVoiceRun(short[] pcm, int sampleHz){
		return vad_active_voice_run(pcm,sampleHz);
	}
	public int ProcessCaptureData(short[] nearEnd, int offset, int enable, int voice){
		return ProcessData(nearEnd,offset,enable,voice);
	}
	public int ProcessRenderData(short[] farEnd, int offset){
		return ProcessReverseData(farEnd,offset);
	}
	/**
	 * The overload without an offset reaches its own native ProcessReverseData signature rather
	 * than delegating with offset 0.
	 */
	public int ProcessRenderData(short[] farEnd){
		return ProcessReverseData(farEnd);
	}
	
	/**
	 * The returned handle is the enc argument for OpusEncodeInit, OpusEncodeRun and
	 * OpusEncodeClose. Nothing in this class keeps it, so the caller owns it.
	 */
	public long OpusEncodeCreat(int sampleRate,int channel){
		return opus_encode_create(sampleRate,channel);
	}
	public void OpusEncodeInit(long enc, int bitRate, int duration){
		opus_encode_init(enc,bitRate,duration);
	}
	/**
	 * The sample count passed to native code is inBuf.length, so a 960-element array passes 960. A
	 * null inBuf throws NullPointerException before the native call.
	 */
	public int OpusEncodeRun(long enc,short[] inBuf,byte[]outBuf){
		return opus_encode_run(enc,inBuf,outBuf,inBuf.length);
	}
	public void OpusEncodeClose(long enc){
		opus_encode_close(enc);
	}
	public long OpusDecodeCreat(int sampleRate){
		return opus_decode_create(sampleRate);
	}
	public int  OpusDecodeRun(long dec,byte[]inBuf,short[]outBuf){
		return opus_decode_run(dec,inBuf,outBuf);
	}
	public void OpusDecodeClose(long dec){
		opus_decode_close(dec);
	}
	
	/**
	 * AMR follows the same handle pattern as Opus: dtx is fixed at open time, and each run call
	 * adds modeidx and imSelect.
	 */
	public long AMREncodeCreate(int dtx){
		return AmrEncoder_open(dtx);
	}
	public int AMREncodeRun(long AMR_NB_Coder_Handle, short s8InBuf[], byte s8OutBuf[],
			int modeidx, int imSelect){
		return AmrEncoder_pcm2amr(AMR_NB_Coder_Handle,s8InBuf,s8OutBuf,modeidx,imSelect);
	}
	public void AMREncodeClose(long AMR_NB_Coder_Handle){
		AmrEncoder_close(AMR_NB_Coder_Handle);
	}
	
	public long AMRDecodeCreate(){
		return AmrDecoder_open();
	}
	/**
	 * This method is declared void, so native code can hand data back only through the arrays it
	 * receives; consumeAndOutBuf is the int[] among them.
	 */
	public void AMRDecodeRun(long AMR_NB_Decoder_Handle, byte s8InAmrBuf[],
			short s16OutPcmBuf[], int[] consumeAndOutBuf){
		AmrDecoder_amr2pcm(AMR_NB_Decoder_Handle,s8InAmrBuf,s16OutPcmBuf,consumeAndOutBuf);
	}
	public void AMRDecodeClose(long AMR_NB_Decoder_Handl){
		AmrDecoder_close(AMR_NB_Decoder_Handl);
	}
	
	/**
	 * These wrappers call the same functions as the public audio_resampler_* natives, so either
	 * path works on the same handle.
	 */
	public long ResampleCreate(int in_rate, int out_rate){
		return audio_resampler_init(in_rate,out_rate);
	}
	public void ResampleClose(long handle){
		audio_resampler_close(handle);
	}
	public int ResampleRun(long handle, short in_sound[], int in_len, short out_sound[]){
		return audio_resampler_run(handle,in_sound,in_len,out_sound);
	}

	/**
	 * Every jitter method takes the handle from JitterInit, and JitterClose ends it. Java passes
	 * ints by value, so the int[] arguments of JitterGet, JitterCtl and JitterUpdateDelay are how
	 * native code can return values besides the int result.
	 */
	public long JitterInit(int step_size){
		return audio_buffer_init(step_size);
	}
	public void JitterClose(long jitter){
		audio_buffer_destroy(jitter);
	}
	public void JitterPut(long jitter, JitterBufferPacket packet){
		audio_buffer_put(jitter,packet);
	}
	public int JitterGet(long jitter, JitterBufferPacket packet, int desired_span,
			int current_timestamp[]){
		return audio_buffer_get(jitter,packet,desired_span,current_timestamp);
	}
	public int JitterGetPointerTimestamp(long jitter){
		return audio_buffer_get_pointer_timestamp(jitter);
	}
	public void JitterTick(long jitter){
		audio_buffer_tick(jitter);
	}
	public int JitterCtl(long jitter, int request, int ptr[]){
		return audio_buffer_ctl(jitter,request,ptr);
	}

	public int JitterUpdateDelay(long jitter, JitterBufferPacket packet, int[] start_offset){
		return audio_buffer_update_delay(jitter,packet,start_offset);
	}
	
	/**
	 * Runs close when the object is collected without an explicit close. Because close checks
	 * _init, an earlier explicit close turns this into a no-op.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		close();
	}
	
	/**
	 * The private natives are reached only through the wrappers above.
	 */
	private native int CreateApmInstance(int sample_rate);
	private native void InitApmInstance(int aec_enable, int aecm_enable,
				int vad_enable, int agc_enable, int level,int gain,int delay);
	private native void FreeApmInstance();
	private native int vad_active_voice_run(short[] pcm, int sampleHz);
	private native int vad_active_voice();
	private native int agc_set_analog_level(int level);
	private native int agc_analog_level();
	private native int ProcessData(short[] nearEnd, int offset, int enable, int voice);
	private native int ProcessReverseData(short[] farEnd, int offset);
	private native int ProcessReverseData(short[] farEnd);
	private native long opus_encode_create(int sampleRate,int channel);
	private native void opus_encode_init(long enc, int bitRate, int duration);
	private native int opus_encode_run(long enc,short[] inBuf,byte[]outBuf,int length);
	private native void opus_encode_close(long enc);
	private native long opus_decode_create(int sampleRate);

	private native int opus_decode_run(long dec,byte[]inBuf,short[]outBuf);
	private native void opus_decode_close(long dec);
	 
	private native long AmrEncoder_open(int dtx);
	private native int AmrEncoder_pcm2amr(long AMR_NB_Coder_Handle, short s8InBuf[], byte s8OutBuf[], int modeidx, int imSelect);
	private native void AmrEncoder_close(long AMR_NB_Coder_Handle);	
	private native long AmrDecoder_open();
	private native void AmrDecoder_amr2pcm(long AMR_NB_Decoder_Handle, byte s8InAmrBuf[], short s16OutPcmBuf[], int consumeAndOutBuf[]);
	private native void AmrDecoder_close(long AMR_NB_Decoder_Handl);
	
	/**
	 * From here on the natives are public. The AMR-WB, bw_run and OpenSL ES ones have no wrapper
	 * and are called directly, for example by CloudCodecJni.
	 */
	public native long AmrwbEncoder_open();
	public native int AmrwbEncoder_pcm2amr(long AMR_WB_Coder_Handle, short s8InBuf[], byte s8OutBuf[], int modeidx, int dtx);
	public native void AmrwbEncoder_close(long AMR_NB_Coder_Handle);
	public native long AmrwbDecoder_open();
    public native int AmrwbDecoder_amr2pcm(long AMR_WB_Decoder_Handle, byte s8InAmrBuf[], short s16OutPcmBuf[], int consumeAndOutBuf[]);
	public native void AmrwbDecoder_close(long AMR_NB_Decoder_Handl);
	public native void bw_run(short[] inData, short[] outData, int len);
	
	
	
	/**
	 * Besides being public, this is called by the constructor when openslesFlag is true.
	 */
	public native void process_opensles_enable();
	public native void process_opensles_echo_disable(int disable);  // 回声消除关闭

	public native int process_opensles_playstart();
	public native int process_opensles_playstop();
	public native int process_opensles_isplayrunning();
	public native void process_opensles_putplaydata(short[] pcmData,int pcmDataSize);
	
	public native int process_opensles_recordstart();
	public native int process_opensles_recordstop();
	public native int process_opensles_isrecordrunning();
	public native int process_opensles_getrecorddata(short[] pcmData);
	
	public native long audio_resampler_init(int in_rate, int out_rate);
	public native void audio_resampler_close(long handle);
	public native int audio_resampler_run(long handle, short in_sound[], int in_len, short out_sound[]);
	
	public native long audio_buffer_init(int step_size);
	public native void audio_buffer_destroy(long jitter);
	public native void audio_buffer_put(long jitter,JitterBufferPacket packet);
	public native int audio_buffer_get(long jitter,JitterBufferPacket packet, int desired_span, int[] current_timestamp);
	public native int audio_buffer_get_pointer_timestamp(long jitter);
	public native void audio_buffer_tick(long jitter);
	public native int audio_buffer_ctl(long jitter,int request, int ptr[]);
	public native int audio_buffer_update_delay(long jitter,JitterBufferPacket packet, int[] start_offset);
	
	/**
	 * Plain mutable holder passed to the native jitter calls. Its public fields let Java callers
	 * fill and read it without accessors.
	 */
	public static class JitterBufferPacket {
		public byte[] data;	/** Data bytes contained in the packet */
		public int  len;	/** Length of the packet in bytes */
		public int  timestamp;	/** Timestamp for the packet */
		public int  span;	/** Time covered by the packet (same units as timestamp) */
		public short sequence;		/** RTP Sequence number if available (0 otherwise) */
		public int  user_data;		/** Put whatever data you like here (it's ignored by the jitter buffer) */
	}
	
}
