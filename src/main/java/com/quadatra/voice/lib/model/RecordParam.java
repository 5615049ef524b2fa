package com.quadatra.voice.lib.model;

/**
 * What a recording is for; its mode is handed back with the record callbacks.
 */
public class RecordParam {
    private int mode;

    public static Builder create() {
        return new Builder();
    }

    public int getMode() {
        return mode;
    }

    public static class Builder {
        private final RecordParam param = new RecordParam();

        public Builder setMode(int mode) {
            param.mode = mode;
            return this;
        }

        public RecordParam builder() {
            return param;
        }
    }
}
