/*
 * Base of the packet types, which differ only in the payload that getData returns.
 */
package com.norletix.audio.model;

/**
 * One packet of audio from one sender (context), with its encode type and timestamp.
 */
public abstract class AudioData {
    private String context;
    /**
     * Boxed, so the setter can store null; it starts at 0.
     */
    private Byte voiceEncodeType = 0;
    /**
     * AudioSortDecodeCache keeps packets in ascending order of this value.
     */
    private long timeStamp;

    public abstract Object getData();

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public Byte getVoiceEncodeType() {
        return voiceEncodeType;
    }

    public void setVoiceEncodeType(Byte voiceEncodeType) {
        this.voiceEncodeType = voiceEncodeType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
