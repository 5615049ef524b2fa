/*
 * Immutable holder for the recognition service's settings: every value is fixed by the one
 * constructor and read back through getters, with no defaults or checks.
 */
package com.quadatra.voice.lib.common.baidu;

/**
 * The recognition service's account and the audio's format (e.g. "pcm").
 */
public class Config {
    private final long appid;
    private final String apikey;
    private final String cuid;
    private final String taskId;
    private final String format;

    /**
     * Arguments are stored exactly as passed, so a null key or format reaches whatever reads it.
     */
    public Config(long appid, String apikey, String cuid, String taskId, String format) {
        this.appid = appid;
        this.apikey = apikey;
        this.cuid = cuid;
        this.taskId = taskId;
        this.format = format;
    }

    public long getAppid() {
        return appid;
    }

    public String getApikey() {
        return apikey;
    }

    public String getCuid() {
        return cuid;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getFormat() {
        return format;
    }
}
