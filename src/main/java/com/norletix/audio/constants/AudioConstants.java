package com.norletix.audio.constants;

import com.norletix.audio.utils.AudioDataUtils;

public class AudioConstants {
    /**
     * "#!AMR\n", the header of a narrowband AMR file.
     */
    public static final byte[] AMR_HEAD = AudioDataUtils.AMR_HEAD;
    /**
     * "#!AMR-WB\n", the header of a wideband AMR file.
     */
    public static final byte[] AMR_HEAD_WB = new byte[]{'#', '!', 'A', 'M', 'R', '-', 'W', 'B', '\n'};
}
