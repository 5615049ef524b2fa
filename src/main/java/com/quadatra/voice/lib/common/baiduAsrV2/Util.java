package com.quadatra.voice.lib.common.baiduAsrV2;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian helpers frame the stream packs in both directions.
 */
public class Util {

    /**
     * 将int转为小端字节数组
     *
     * @param n int值
     * @return byte[]
     */
    public static byte[] intToBytes(int n) {
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        // array() returns the whole 4-byte backing array whatever the position. The Buffer cast
        // keeps flip binary-compatible with runtimes before Java 9.
        buf.putInt(n);
        ((Buffer) buf).flip();
        return buf.array();
    }

    /**
     * 将int转为大端字节数组
     *
     * @param n int值
     * @return byte[]
     */
    public static byte[] intToBigBytes(int n) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        byteBuffer.putInt(n);
        ((Buffer) byteBuffer).flip();
        return byteBuffer.array();
    }

    /**
     * 将小端字节数组从0位置开始转为int
     *
     * @param buf 字节数组
     * @return int 值
     */
    public static int bytesToInt(byte[] buf) {
        return bytesToInt(buf, 0);
    }

    /**
     * 将小端字节数组从指定pos位置开始转为int
     *
     * @param buf 字节数组
     * @param pos 起始位置
     * @return int 值
     */
    public static int bytesToInt(byte[] buf, int pos) {
        // Reads exactly 4 bytes from pos and throws IndexOutOfBoundsException if fewer remain; 2C
        // 01 00 00 gives 300.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(buf, pos, Integer.SIZE / Byte.SIZE);
        ((Buffer) buffer).flip();
        return buffer.getInt();
    }
}
