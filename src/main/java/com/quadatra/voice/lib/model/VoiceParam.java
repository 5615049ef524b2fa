package com.quadatra.voice.lib.model;

/**
 * The voice SDK's settings: the stream voice plays on, the audio format, the environment and the
 * sample rate that voice is recorded and played at.
 */
public class VoiceParam {
    private int streamType;
    private byte audioFormat;
    private int env;
    private int sampleSize;

    public static Builder create() {
        return new Builder();
    }

    public int getStreamType() {
        return streamType;
    }

    public byte getAudioFormat() {
        return audioFormat;
    }

    public int getEnv() {
        return env;
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public static class Builder {
        private final VoiceParam param = new VoiceParam();

        public Builder setStreamType(int streamType) {
            param.streamType = streamType;
            return this;
        }

        public Builder setAudioFormat(byte audioFormat) {
            param.audioFormat = audioFormat;
            return this;
        }

        public Builder setEnv(int env) {
            param.env = env;
            return this;
        }

        public Builder setSampleSize(int sampleSize) {
            param.sampleSize = sampleSize;
            return this;
        }

        public VoiceParam builder() {
            return param;
        }
    }
}
