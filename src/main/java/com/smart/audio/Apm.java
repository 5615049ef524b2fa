/*
 * Wraps one native audio-processing instance together with native Opus, AMR-NB, AMR-WB, resampler,
 * bandwidth and jitter-buffer entry points, plus OpenSL ES play and record controls. The
 * constructor creates the native instance for a sample rate and then initializes it, switching
 * OpenSL ES mode on first when asked. The public camel-case methods forward straight to private
 * natives. Codec, resampler and jitter calls return long handles that the caller must pass back to
 * the matching run and close calls. close frees the processing instance once, and finalize repeats
 * it as a fallback. Two static fields hold the PCM provider and record callback shared by every
 * instance, which the static process_opensles_* helpers read.
 */
package com.smart.audio;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioDataObtain;

public class Apm {

    /**
     * Set only after construction finishes, so close frees the native instance at most once and
     * never frees one whose creation failed.
     */
    private boolean _init = false;
    private long objData = 0;

    /**
     * Requires creation to return exactly 1; the result of the later init call is logged but does
     * not stop construction.
     */
    public Apm(int sample_rate, int aec_enable, int aecm_enable, int vad_enable, int agc_enable, int level, int gain, int delay, boolean openslesFlag) throws Exception {
        int retVal = CreateApmInstance(sample_rate);
        // Any value other than 1 throws before _init is set, so a failed instance leaves close and
        // finalize with nothing to free.
        if(retVal != 1) {
            throw new Exception("create apm failed!");
        }

        // In OpenSL ES mode the mode is enabled before initialization, and the delay passed to
        // init is fixed at 100 whatever delay the caller gave; otherwise the caller's delay is
        // used.
        if(openslesFlag) {
            MLog.i("process_opensles_enable");
            process_opensles_enable();
            retVal = InitApmInstancex(aec_enable, aecm_enable, vad_enable, agc_enable, level, gain, 100);
        } else {
            retVal = InitApmInstancex(aec_enable, aecm_enable, vad_enable, agc_enable, level, gain, delay);
        }
        MLog.i("InitApmInstancex  retVal : " + retVal);

        // Reached whatever InitApmInstancex returned, so close will free the instance even if
        // initialization reported an error.
        _init = true;
    }

    private native int CreateApmInstance(int sample_rate);
    private native void InitApmInstance(int aec_enable, int aecm_enable, int vad_enable, int agc_enable, int level, int gain, int delay);
    private native int InitApmInstancex(int aec_enable, int aecm_enable, int vad_enable, int agc_enable, int level, int gain, int delay);
    private native void FreeApmInstance();
    /**
     * Runs capture (near-end) processing in place on the given samples; farEndOn and hasPcm are
     * handed to native code unchanged.
     */
    private native int ProcessData(short[] near_end, int near_size, int farEndOn, int hasPcm);
    /**
     * Feeds render (far-end) audio to the processor; the second overload passes the array without
     * an explicit size.
     */
    private native int ProcessReverseData(short[] far_end, int far_size);
    private native int ProcessReverseData(short[] far_end);
    private native int agc_set_analog_level(int level);
    private native int agc_analog_level();
    private native int vad_active_voice();
    private native int vad_active_voice_run(short[] data, int szhz);

    //opus
    private native long opus_encode_create(int sample_rate, int channels);
    private native void opus_encode_init(long enc, int bitrate, int duration);
    private native int opus_encode_run(long enc, short input[], byte output[], int length);
    private native void opus_encode_close(long enc);
    private native long opus_decode_create(int sample_rate);
    private native int opus_decode_run(long dec, byte input[], short output[]);
    private native void opus_decode_close(long dec);

    //amr
    private native long AmrEncoder_open(int dtx);
    private native int AmrEncoder_pcm2amr(long AMR_NB_Coder_Handle, short s8InBuf[], byte s8OutBuf[], int modeidx, int imSelect);
    private native void AmrEncoder_close(long AMR_NB_Coder_Handle);

    private native long AmrDecoder_open();
    private native void AmrDecoder_amr2pcm(long AMR_NB_Decoder_Handle, byte s8InAmrBuf[], short s16OutPcmBuf[], int consumeAndOutBuf[]);
    private native void AmrDecoder_close(long AMR_NB_Decoder_Handl);

    //amr_wb
    public native long AmrwbEncoder_open();
    public native int AmrwbEncoder_pcm2amr(long AMR_WB_Coder_Handle, short s8InBuf[], byte s8OutBuf[], int modeidx, int dtx);
    public native void AmrwbEncoder_close(long AMR_NB_Coder_Handle);

    public native long AmrwbDecoder_open();
    public native int AmrwbDecoder_amr2pcm(long AMR_WB_Decoder_Handle, byte s8InAmrBuf[], short s16OutPcmBuf[], int consumeAndOutBuf[]);
    public native void AmrwbDecoder_close(long AMR_NB_Decoder_Handl);

    //resampler
    public native long audio_resampler_init(int in_rate, int out_rate);//音频重采样初始化工作
    public native void audio_resampler_close(long handle);//音频重采样关闭工作
    /**
     * Converts in_len samples from in into out using a handle from audio_resampler_init; the int
     * result comes straight from native code.
     */
    public native int audio_resampler_run(long handle, short[] in, int in_len, short[] out);

    public native void bw_run(short[] in, short[] out, int len);

    /**
     * Mutable packet holder handed to the jitter-buffer natives, which receive the object itself
     * rather than separate field values.
     */
    public static class JitterBufferPacket {
        public byte[] data;
        public int len;          /**< Length of the packet in bytes */
        public int timestamp; /**< Timestamp for the packet */
        public int span;      /**< Time covered by the packet (same units as timestamp) */
        public short sequence;   /**< RTP Sequence number if available (0 otherwise) */
        public int user_data; /**< Put whatever data you like here (it's ignored) */
    }

    /**
     * Returns the handle that every other audio_buffer_* call takes as its jitter argument, until
     * audio_buffer_destroy releases it.
     */
    public native long audio_buffer_init(int step_size);//抖动缓冲区初始化工作
    public native void audio_buffer_destroy(long jitter);//抖动缓冲区销毁工作
    public native void audio_buffer_put(long jitter, JitterBufferPacket packet);
    public native int audio_buffer_get(long jitter, JitterBufferPacket packet, int desired_span, int[] current_timestamp);
    public native int audio_buffer_get_pointer_timestamp(long jitter);
    public native void audio_buffer_tick(long jitter);
    public native int audio_buffer_ctl(long jitter, int request, int[] ptr);
    public native int audio_buffer_update_delay(long jitter, JitterBufferPacket packet, int[] start_offset);//自动调整延迟的时间

    //codec api
    public int AGCSetAnalogLevel(int level) {
        return agc_set_analog_level(level);
    }

    public int AGCAnalogLevel() {
        return agc_analog_level();
    }

    public int VADActiveVoice() {
        return vad_active_voice();
    }

    public int VADActiveVoiceRun(short[] data, int szhz) {
        return vad_active_voice_run(data, szhz);
    }

    public int ProcessCaptureData(short[] near_end, int near_size, int farEndOn, int hasPcm) {
        return ProcessData(near_end, near_size, farEndOn, hasPcm);
    }

    public int ProcessRenderData(short[] far_end, int far_size) {
        return ProcessReverseData(far_end, far_size);
    }

    public int ProcessRenderData(short[] far_end) {
        return ProcessReverseData(far_end);
    }

    public long OpusEncodeCreat(int sample_rate, int channels){
        return opus_encode_create(sample_rate,channels);
    }

    public void OpusEncodeInit(long enc, int bitrate, int duration){
        opus_encode_init(enc,bitrate,duration);
    }

    /**
     * The length is always taken from input.length, so the whole array goes in as one frame; a
     * 320-sample array passes 320, and a null input throws NullPointerException before the native
     * call.
     */
    public int OpusEncodeRun(long enc, short input[], byte output[]){
        return opus_encode_run(enc, input, output, input.length);
    }

    public void OpusEncodeClose(long enc){
        opus_encode_close(enc);
    }

    public long OpusDecodeCreat(int sample_rate){
        return opus_decode_create(sample_rate);
    }

    public int OpusDecodeRun(long dec, byte input[], short output[]){
        return opus_decode_run(dec, input, output);
    }

    public void OpusDecodeClose(long dec){
        opus_decode_close(dec);
    }

    public long AMREncodeCreate(int dtx){
        return AmrEncoder_open(dtx);
    }

    public int AMREncodeRun(long AMR_NB_Coder_Handle, short s8InBuf[], byte s8OutBuf[], int modeidx, int imSelect){
        return AmrEncoder_pcm2amr(AMR_NB_Coder_Handle, s8InBuf, s8OutBuf, modeidx,imSelect);
    }

    public void AMREncodeClose(long AMR_NB_Coder_Handle){
        AmrEncoder_close(AMR_NB_Coder_Handle);
    }

    public long AMRDecodeCreate(){
        return AmrDecoder_open();
    }

    public void AMRDecodeRun(long AMR_NB_Decoder_Handle, byte s8InAmrBuf[], short s16OutPcmBuf[], int consumeAndOutBuf[]){
        AmrDecoder_amr2pcm(AMR_NB_Decoder_Handle, s8InAmrBuf, s16OutPcmBuf,consumeAndOutBuf);
    }

    public void AMRDecodeClose(long AMR_NB_Decoder_Handl){
        AmrDecoder_close(AMR_NB_Decoder_Handl);
    }

    public long ResampleCreate(int in_rate,int out_rate){
        return audio_resampler_init(in_rate,out_rate);
    }

    public void ResampleClose(long handle){
        audio_resampler_close(handle);
    }

    public int ResampleRun(long handle, short[] in, int in_len, short[] out){
        return audio_resampler_run(handle, in, in_len, out);
    }

    public long JitterInit(int step_size){
        return audio_buffer_init(step_size);
    }

    public void JitterClose(long jitter){
        audio_buffer_destroy(jitter);
    }

    public void JitterPut(long jitter, JitterBufferPacket packet){
        audio_buffer_put(jitter,packet);
    }

    /**
     * The caller's start_offset array is passed as the native current_timestamp argument.
     */
    public int JitterGet(long jitter, JitterBufferPacket packet, int desired_span, int[] start_offset){
        return audio_buffer_get(jitter, packet, desired_span, start_offset);
    }

    public int JitterGetPointerTimestamp(long jitter){
        return audio_buffer_get_pointer_timestamp(jitter);
    }

    public void JitterTick(long jitter){
        audio_buffer_tick(jitter);
    }

    public int JitterCtl(long jitter, int request, int[] ptr){
        return audio_buffer_ctl(jitter,request,ptr);
    }

    public int JitterUpdateDelay(long jitter, JitterBufferPacket packet, int[] start_offset){
        return audio_buffer_update_delay(jitter,packet,start_offset);
    }

    /**
     * Repeat calls do nothing because _init is cleared after the first free. Codec, resampler and
     * jitter handles are not released here and need their own close calls.
     */
    public void close() {
        if (_init) {
            FreeApmInstance();
            _init = false;
        }
    }

    // Purge Apm object
    @Override
    protected void finalize() throws Throwable {
        // Runs super.finalize before close; since close checks _init, an instance already closed
        // explicitly is not freed a second time.
        super.finalize();
        close();
    }

    /**
     * Pulls one chunk from the registered provider and copies it into data only if data is not
     * null and can hold the whole chunk. It returns the number of samples copied, or 0 when there
     * is no provider, no chunk, or too small a buffer. Example: with a 160-sample data array, a
     * 320-sample chunk returns 0 and copies nothing, while a 160-sample chunk copies 160 and
     * returns 160.
     */
    public static int process_opensles_getPlayData(short[] data){
        if(audioDataObtain != null) {
            short[] spPlayData = audioDataObtain.getData();
            int len = 0;
            if (spPlayData != null && (data != null && data.length >= spPlayData.length)) {
                len = spPlayData.length;
                System.arraycopy(spPlayData, 0, data, 0, len);
            }
            return len;
        } else {
            return 0;
        }
    }

    /**
     * Returns a fresh array of the provider's chunk, so later changes to the provider's array do
     * not reach the caller. It returns null when there is no provider or the provider yields null.
     */
    public static short[] process_opensles_getPlayShortData(){
        if(audioDataObtain != null) {
            short[] spPlayData = audioDataObtain.getData();
            short[] spPcmData = null;
            if (spPlayData != null) {
                int len = spPlayData.length;
                spPcmData = new short[len];
                System.arraycopy(spPlayData, 0, spPcmData, 0, len);
            }
            return spPcmData;
        } else {
            return null;
        }
    }

    /**
     * Hands recorded PCM to the registered callback with the fixed first argument 2, passing the
     * array before its length. The data is dropped when no callback is set.
     */
    public static void process_opensles_callback_recorddata(int recvLen, short[] recvData) {
        if(audioDataCallback != null) {
            audioDataCallback.onData(2, recvData, recvLen);
        }

    }

    /**
     * Also called by the constructor in OpenSL ES mode, before the processing instance is
     * initialized.
     */
    public native void process_opensles_enable();

    public native void process_opensles_echo_disable(int disable);

    public native int process_opensles_playstart();

    public native int process_opensles_playstop();

    public native int process_opensles_isplayrunning();

    /**
     * Queues data_len samples of data for OpenSL ES playback.
     */
    public native void process_opensles_putplaydata(short[] data, int data_len);

    public native int process_opensles_recordstart();

    public native int process_opensles_recordstop();

    public native int process_opensles_isrecordrunning();

    /**
     * Fills data with recorded samples; the int result comes straight from native code.
     */
    public native int process_opensles_getrecorddata(short[] data);

    public native void process_opensles_setvolume(int volume);

    public native void process_opensles_setmute(boolean mute);

    /**
     * Static, so one callback serves every Apm instance, and the last setter call on any instance
     * replaces it for all.
     */
    protected static AudioDataCallback audioDataCallback = null;
    /**
     * Writes the static field through an instance method, so calling it on one Apm changes what
     * all instances use.
     */
    public void setAudioDataCallback(AudioDataCallback audioDataCallback) {
        Apm.audioDataCallback = audioDataCallback;
    }

    public void setAudioDataObtain(AudioDataObtain<short[]> audioDataObtain) {
        Apm.audioDataObtain = audioDataObtain;
    }

    /**
     * Static provider read by process_opensles_getPlayData and process_opensles_getPlayShortData;
     * any instance's setter replaces it for all.
     */
    private static AudioDataObtain<short[]> audioDataObtain = null;
}
