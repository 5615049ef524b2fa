package com.quadatra.voice.lib;

import android.content.Context;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.base.OpenslEs;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.interfaces.VolumeCallback;
import com.quadatra.voice.lib.model.VoiceParam;
import com.smart.audio.SmartCodecJni;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The voice message SDK: init sets up the codec over the native audio library, and the voice file
 * service records, uploads, downloads and plays voice messages.
 */
public class QuadaTraLib {
    /**
     * Codes the message callbacks hear for init.
     */
    public static final int CODE_INIT = 0;
    public static final int CODE_INIT_FAILED = 1;

    private static final QuadaTraLib instance = new QuadaTraLib();

    private final List<MessageCallback> messageCallbacks = new CopyOnWriteArrayList<>();
    private final VoiceFileService voiceFileService = new VoiceFileService(this);
    private volatile VolumeCallback volumeCallback;
    private volatile VoiceParam voiceParam;
    private volatile boolean initialized = false;

    public static QuadaTraLib getInstance() {
        return instance;
    }

    /**
     * Gives CommonLib the application context and sets up CodecManager with SmartCodecJni and the
     * native library at voiceParam's sample size; every message callback hears how it went.
     */
    public synchronized void init(Context context, String appId, VoiceParam voiceParam) {
        if (initialized) {
            release();
        }
        CommonLib.getInstance().setContext(context);
        this.voiceParam = voiceParam;
        try {
            CodecParam codecParam = new CodecParam();
            codecParam.sampleSizeInHz = voiceParam.getSampleSize();
            codecParam.sendSampleSizeInHz = voiceParam.getSampleSize();
            // A 20 ms block holds one 160-sample chunk per 8000 Hz.
            codecParam.aecLoopCount = Math.max(1, voiceParam.getSampleSize() / 8000);
            SmartCodecJni codecJni = new SmartCodecJni();
            CodecManager codecManager = CodecManager.getInstance();
            codecManager.setCodecParam(codecParam);
            codecManager.setCodecJni(codecJni);
            codecManager.setJniSoName(OpenslEs.LIBRARY_NAME);
            codecManager.init();
            // SmartCodecJni only logs a native instance that couldn't be made; this asks it.
            codecJni.VADActiveVoice();
            initialized = true;
            MLog.i("QuadaTraLib init " + appId);
            for (MessageCallback callback : messageCallbacks) {
                callback.onStatus(CODE_INIT, "{\"init\":true,\"appId\":\"" + appId + "\"}");
            }
        } catch (Throwable e) {
            MLog.e("QuadaTraLib init failed", e);
            for (MessageCallback callback : messageCallbacks) {
                callback.onError(CODE_INIT_FAILED, "{\"init\":false,\"msg\":\"" + e + "\"}");
            }
        }
    }

    /**
     * Stops what records or plays and releases the codec; does nothing before init.
     */
    public synchronized void release() {
        if (!initialized) {
            return;
        }
        initialized = false;
        voiceFileService.release();
        CodecManager.getInstance().release();
        MLog.i("QuadaTraLib release");
    }

    boolean isInitialized() {
        return initialized;
    }

    VoiceParam getVoiceParam() {
        return voiceParam;
    }

    VolumeCallback getVolumeCallback() {
        return volumeCallback;
    }

    public void addMessageCallback(MessageCallback messageCallback) {
        if (messageCallback != null && !messageCallbacks.contains(messageCallback)) {
            messageCallbacks.add(messageCallback);
        }
    }

    public void removeMessageCallback(MessageCallback messageCallback) {
        messageCallbacks.remove(messageCallback);
    }

    public void setVolumeCallback(VolumeCallback volumeCallback) {
        this.volumeCallback = volumeCallback;
    }

    public VoiceFileService getVoiceFileService() {
        return voiceFileService;
    }
}
