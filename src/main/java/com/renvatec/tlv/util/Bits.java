package com.renvatec.tlv.util;

/**
 * Big-endian numbers.
 */
public class Bits {

    public static byte[] putShort(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * The size bytes at offset as an unsigned big-endian number.
     */
    public static long get(byte[] bytes, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xff);
        }
        return value;
    }

    /**
     * value's low size bytes, big-endian.
     */
    public static byte[] put(long value, int size) {
        byte[] bytes = new byte[size];
        for (int i = size - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }
}
