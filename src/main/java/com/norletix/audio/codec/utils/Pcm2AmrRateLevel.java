package com.norletix.audio.codec.utils;

/**
 * AMR's own figures.
 */
public class Pcm2AmrRateLevel {
    /**
     * Bytes of one 20 ms AMR-NB frame in storage format (a TOC byte and the speech bits) for
     * modes 0 (4.75 kbit/s) to 7 (12.2 kbit/s).
     */
    private static final int[] AMR_NB_FRAME_BYTES = {13, 14, 16, 18, 20, 21, 27, 32};

    /**
     * The AMR-WB modes, 0 (6.60 kbit/s) to 8 (23.85 kbit/s).
     */
    public static final int[] amrWbMode = {0, 1, 2, 3, 4, 5, 6, 7, 8};

    /**
     * Bytes that 100 ms (five frames) of AMR-NB take at a mode: 160 at mode 7.
     */
    public static int getBytesPer100Ms(int level) {
        return AMR_NB_FRAME_BYTES[level] * 5;
    }
}
