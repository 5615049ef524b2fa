/*
 * A process-wide singleton that fronts the native audio codec library. Callers set a CodecJni and
 * a library name, then call init, which loads the library and builds an AudioCodecImpl over that
 * CodecJni. Callers then open encoders and decoders under string names of their own choosing. Each
 * name maps to a native handle and a codec type, and every encode or decode looks up both and
 * forwards them to the codec. Echo, render, VAD and bandwidth calls pass straight through. release
 * destroys every open handle before it releases the codec.
 */
package com.norletix.audio.codec;

import android.text.TextUtils;

import com.lib.commonlib.utils.MLog;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.codec.handler.AudioCodecImpl;
import com.norletix.audio.codec.interfaces.CodecJni;
import com.norletix.audio.codec.interfaces.ICodec;
import com.norletix.audio.codec.utils.Pcm2AmrRateLevel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CodecManager {
    /**
     * volatile is needed so that the double-checked locking in getInstance never hands another
     * thread a partly built instance.
     */
    private static volatile CodecManager instance = null;

    private CodecManager() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static CodecManager getInstance() {
        if (instance == null) {
            synchronized (CodecManager.class) {
                if (instance == null) {
                    instance = new CodecManager();
                }
            }
        }
        return instance;
    }

    private ICodec<short[], byte[]> codec;
    /**
     * These are ConcurrentHashMaps, so a null name throws NullPointerException. The format stored
     * next to each handle is passed back with it on every call, because the codec's switches
     * choose the native functions by type.
     */
    private Map<String, Long> encodeHandles = new ConcurrentHashMap<String, Long>();
    private Map<String, Integer> encodeFormats = new ConcurrentHashMap<String, Integer>();
    private Map<String, Long> decodeHandles = new ConcurrentHashMap<String, Long>();
    private Map<String, Integer> decodeFormats = new ConcurrentHashMap<String, Integer>();
    private CodecJni codecJni;
    private CodecParam codecParam = new CodecParam();
    private String jniSoName;//so库的名称

    public CodecParam getCodecParam() {
        return codecParam;
    }

    public void setCodecParam(CodecParam codecParam) {
        this.codecParam = codecParam;
    }

    public void setCodecJni(CodecJni codecJni) {
        this.codecJni = codecJni;
    }

    public void setJniSoName(String jniSoName) {
        this.jniSoName = jniSoName;
    }

    /**
     * The order matters. Both jniSoName and codecJni must be set first. amrPerBuffer is derived
     * from level before the codec reads the params. The library is loaded before codec.init calls
     * into it. setParams runs before init so the frame sizes come from sampleSizeInHz.
     */
    public void init() {
        MLog.i("CodecManager  init");
        if (TextUtils.isEmpty(jniSoName)) {
            throw new RuntimeException("jniSoName is empty ,please set first");
        }
        codecParam.amrPerBuffer = Pcm2AmrRateLevel.getBytesPer100Ms(codecParam.level);
        if (codecJni == null) {
            throw new RuntimeException("codecJni == null ,please set first");
        }
        codec = new AudioCodecImpl(codecJni);
        loadNativeLibrary();
        codec.setParams(codecParam);
        codec.init();
    }

    /**
     * A load failure is logged rather than thrown, so init still goes on to setParams and
     * codec.init.
     */
    private void loadNativeLibrary() {
        try {
            MLog.i("jniSoName : " + jniSoName);
            System.loadLibrary(jniSoName);
        } catch (UnsatisfiedLinkError error) {
            error.printStackTrace();
            MLog.e("loadSo erro " + error);
        }

    }

    /**
     * init must have run first, because codec is dereferenced here. Handles are destroyed before
     * codec.release, because the codec ignores destroy calls once it is no longer initialized.
     */
    public void release() {
        MLog.i("CodecManager  release");
        closeAllDecode();
        closeAllEncode();
        codec.release();
    }

    public void setAgc(int modeAgc, int target) {
        if (codec != null) {
            codec.setAgc(modeAgc, target);
        }
    }

    /**
     * Returns -1 if no encoder is open under the name or inputData is null. Otherwise it returns
     * the codec's encoded byte count. This overload reaches all four codec types in
     * AudioCodecImpl.
     */
    public int encode(String encodeUuidName, short[] inputData, byte[] outputData, int rateLevel) {
        int encodeBytes = -1;
        if (encodeHandles.get(encodeUuidName) != null && inputData != null) {
            encodeBytes = codec.encoder(encodeHandles.get(encodeUuidName), encodeFormats.get(encodeUuidName), inputData, outputData, rateLevel);
        }
        return encodeBytes;
    }

    /**
     * Without rateLevel, AudioCodecImpl encodes only types 1 and 0. Any other type returns -1, as
     * does a name with no open encoder.
     */
    public int encode(String encodeUuidName, short[] inputData, byte[] outputData) {
        int encodeBytes = -1;
        if (encodeHandles.get(encodeUuidName) != null) {
            encodeBytes = codec.encoder(encodeHandles.get(encodeUuidName), encodeFormats.get(encodeUuidName), inputData, outputData);
        }
        return encodeBytes;
    }


    /**
     * Returns -1 when no decoder is open under the name. Otherwise it returns the PCM length
     * reported by the codec.
     */
    public int decode(String decodeUuidName, byte[] inputData, short[] outputData) {
        int decodeBytes = -1;
        if (decodeHandles.get(decodeUuidName) != null) {
            decodeBytes = codec.decode(decodeHandles.get(decodeUuidName), decodeFormats.get(decodeUuidName), inputData, outputData);
        }
        return decodeBytes;
    }

    /**
     * Opening is once per name: a repeat open keeps the first handle and format. A -1 from the
     * codec is not stored, so the name stays closed and may be opened again.
     */
    public void openEncodeHandler(String encodeUuidName, int audioCodecType, int duration) {
        if (encodeHandles.get(encodeUuidName) == null) {
            long handle = codec.createEncodeHandle(audioCodecType, duration);
            if (handle != -1) {
                encodeHandles.put(encodeUuidName, handle);
                encodeFormats.put(encodeUuidName, audioCodecType);
            }
        }
    }

    /**
     * Same as the overload above, except that dtx is passed to handle creation. AudioCodecImpl
     * uses dtx only for type 0.
     */
    public void openEncodeHandler(String encodeUuidName, int audioCodecType, int dtx, int duration) {
        if (encodeHandles.get(encodeUuidName) == null) {
            long handle = codec.createEncodeHandle(audioCodecType, dtx, duration);
            if (handle != -1) {
                encodeHandles.put(encodeUuidName, handle);
                encodeFormats.put(encodeUuidName, audioCodecType);
            }
        }
    }

    public void openDecodeHandler(String decodeUuidName, int audioCodecType) {
        if (decodeHandles.get(decodeUuidName) == null) {
            long handle = codec.createDecodeHandle(audioCodecType);
            if (handle != -1) {
                decodeHandles.put(decodeUuidName, handle);
                decodeFormats.put(decodeUuidName, audioCodecType);
            }
        }
    }

    /**
     * encodeFormats is read after the handle is removed. The format entry stays in its map, so the
     * lookup still finds the type.
     */
    public void closeEncodeHandler(String encodeUuidName) {
        if (encodeHandles.get(encodeUuidName) != null) {
            long encodeHandle = encodeHandles.remove(encodeUuidName);
            codec.destroyEncodeHandle(encodeHandle, encodeFormats.get(encodeUuidName));
        }
    }

    public void closeDecodeHandler(String decodeUuidName) {
        if (decodeHandles.get(decodeUuidName) != null) {
            long decodeHandle = decodeHandles.remove(decodeUuidName);
            codec.destroyDecodeHandle(decodeHandle, decodeFormats.get(decodeUuidName));
        }
    }


    /**
     * Each handle is destroyed with its stored type before the name map is cleared, so later
     * decode calls on those names return -1.
     */
    public void closeAllDecode() {
        for (Map.Entry<String, Long> entry : decodeHandles.entrySet()) {
            codec.destroyDecodeHandle(entry.getValue(), decodeFormats.get(entry.getKey()));
        }
        decodeHandles.clear();
    }

    public void closeAllEncode() {
        for (Map.Entry<String, Long> entry : encodeHandles.entrySet()) {
            codec.destroyEncodeHandle(entry.getValue(), encodeFormats.get(entry.getKey()));
        }
        encodeHandles.clear();
    }

    public void setRenderData(short[] audioData) {
        codec.setRenderData(audioData);
    }

    public short[] echoCancellation(short[] audioData) {
        return codec.echoCancellation(audioData);
    }

    public int vadActiveVoiceRun(short[] inputData, int sampleSizeInHz) {
        return codec.vadActiveVoiceRun(inputData, sampleSizeInHz);
    }

    /**
     * Throws instead of returning null, so any caller reaching native functions through here fails
     * at once when nothing was set.
     */
    public CodecJni getCodecJni() {
        if (codecJni == null)
        {
            MLog.e("codecJni is null， please do init first");
            throw new NullPointerException("codecJni is null， please do init first");
        }else {
            return codecJni;
        }
    }

    /**
     * The native flag is a disable switch, so enabling echo passes 0 and disabling passes 1.
     * Nothing happens when codecJni is unset.
     */
    public void enableEcho(boolean isEnableEcho) {
        MLog.i("enableEcho : " + isEnableEcho);
        if (isEnableEcho) {
            if (codecJni != null) {
                codecJni.process_opensles_echo_disable(0);
            }
        } else {
            if (codecJni != null) {
                codecJni.process_opensles_echo_disable(1);
            }
        }
    }

    /**
     * inputData.length is passed as the sample count. Nothing runs when codecJni is unset.
     */
    public void bwRun(short[] inputData, short[] outputData) {
        if (codecJni != null) {
            codecJni.bw_run(inputData, outputData, inputData.length);
        }

    }
}
