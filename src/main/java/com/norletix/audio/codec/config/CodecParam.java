package com.norletix.audio.codec.config;

/**
 * Codec settings. level is the AMR-NB mode (0 to 7); amrPerBuffer is derived from it on init.
 * aecLoopCount is the number of 160-sample chunks a processed block holds.
 */
public class CodecParam {
    public int level = 7;
    public int amrPerBuffer;
    public int sampleSizeInHz = 8000;
    public int sendSampleSizeInHz = 8000;
    public int aecLoopCount = 1;
    public boolean jniPlayRecordFlag = false;
    public int aacPcmEncodeLen;
    public int voice = 1;
}
