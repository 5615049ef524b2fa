package com.renvatec.tlv.util;

public class ArrayUtils {

    /**
     * a followed by b; a null array counts as empty.
     */
    public static byte[] addAll(byte[] a, byte[] b) {
        a = a == null ? new byte[0] : a;
        b = b == null ? new byte[0] : b;
        byte[] joined = new byte[a.length + b.length];
        System.arraycopy(a, 0, joined, 0, a.length);
        System.arraycopy(b, 0, joined, a.length, b.length);
        return joined;
    }
}
