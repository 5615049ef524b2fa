package com.lib.commonlib.utils.bytes;

public class ByteTools {

    /**
     * Two lower-case hex digits a byte, e.g. {0x0A, (byte) 0xFF} gives "0aff"; null gives null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
