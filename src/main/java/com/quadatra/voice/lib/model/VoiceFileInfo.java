package com.quadatra.voice.lib.model;

import java.io.File;

/**
 * A recorded voice file and the url the voice file server serves it under.
 */
public class VoiceFileInfo {
    private final File file;
    private final String url;

    public VoiceFileInfo(File file, String url) {
        this.file = file;
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "VoiceFileInfo{file=" + file + ", url=" + url + "}";
    }
}
