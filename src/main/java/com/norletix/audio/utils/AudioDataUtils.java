/*
 * Converts 16-bit PCM samples between byte arrays and short arrays in either byte order, joins
 * lists of chunks into one array, and does simple sample work: volume scaling with clipping,
 * stereo-to-mono averaging and a 0 to 9 loudness level from the peak sample. Every method is
 * static and keeps no state; the methods that take a destination array write into it and need it
 * to be large enough.
 */
package com.norletix.audio.utils;

import java.util.List;

public class AudioDataUtils {
    /**
     * Maps the peak amplitude in thousands (0 to 32, since the peak is capped at 32767) to a level
     * from 0 to 9, so all 33 entries are reachable.
     */
    private static final int levelTable[] = {0, 1, 2, 3, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9};

    // 小端模式
    public static short[] bytesToShortArray(byte[] temp) {
        // Byte 2i is the low byte and 2i+1 the high byte, and an odd trailing byte is dropped;
        // {0x34, 0x12} gives 0x1234.
        short[] tempShort = new short[temp.length / 2];

        for (int i = 0; i < tempShort.length; i++) {
            tempShort[i] = (short) ((temp[i * 2] & 0xff) | ((temp[i * 2 + 1] & 0xff) << 8));
        }

        return tempShort;
    }

    /**
     * Byte 2i is the high byte, and the short cast cuts off that byte's sign extension; {0x12,
     * 0x34} gives 0x1234.
     */
    public static short[] toShortArray(byte[] src) {
        int count = src.length >> 1;
        short[] dest = new short[count];
        for (int i = 0; i < count; i++) {
            dest[i] = (short) (src[i * 2] << 8 | src[2 * i + 1] & 0xff);
        }
        return dest;
    }

    /**
     * Here byte 2i+1 is the high byte, so {0x34, 0x12} gives 0x1234, the same order as
     * bytesToShortArray.
     */
    public static short[] toShortBigArray(byte[] src) {
        int count = src.length >> 1;
        short[] dest = new short[count];
        for (int i = 0; i < count; i++) {
            dest[i] = (short) (src[2 * i + 1] << 8 | src[i * 2] & 0xff);
        }
        return dest;
    }

    /**
     * Same byte order as the other toShortBigArray, but writes into dest, which must hold at least
     * src.length / 2 shorts.
     */
    public static void toShortBigArray(byte[] src, short[] dest) {
        int count = src.length >> 1;
        for (int i = 0; i < count; i++) {
            dest[i] = (short) (src[2 * i + 1] << 8 | src[i * 2] & 0xff);
        }
    }

    // 大端模式
    public static short[] bigBytesToShortArray(byte[] temp) {
        short[] tempShort = new short[temp.length / 2];

        for (int i = 0; i < tempShort.length; i++) {
            tempShort[i] = (short) ((temp[i * 2 + 1] & 0xff) | ((temp[i * 2] & 0xff) << 8));
        }

        return tempShort;
    }

    /**
     * Each sample is written low byte first through shortToByte, so the result is twice the input
     * length.
     */
    public static byte[] shortsToByteArray(short[] temp) {
        byte[] tempByte = new byte[temp.length * 2];

        int index = 0;
        for (int i = 0; i < temp.length; i++) {
            byte[] tempShort = shortToByte(temp[i]);
            for (int j = 0; j < 2; j++) {
                tempByte[index++] = tempShort[j];
            }
        }

        return tempByte;
    }

    /**
     * short转小端字节数组
     *
     * @param s short
     * @return 小端字节数组
     */
    public static byte[] shortToByte(short s) {
        // Widening to int keeps the sign and the arithmetic shift brings the high byte down; -2
        // (0xFFFE) gives {0xFE, 0xFF}.
        int temp = s;
        byte[] b = new byte[2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (temp & 0xff);// 将最低位保存在最低位
            temp = temp >> 8; // 向右移8位
        }
        return b;
    }

    /**
     * short转大端字节数组
     *
     * @param s short
     * @return 大端字节数组
     */
    public static byte[] shortToBigByte(short s) {
        // 0x1234 gives {0x12, 0x34}.
        byte[] b = new byte[2];
        b[1] = (byte) (s & 0xff);
        b[0] = (byte) ((s >> 8) & 0xff);
        return b;
    }

    /**
     * High byte first, as shortToBigByte gives for one sample; the byte cast keeps only the low 8
     * bits of each shift.
     */
    public static byte[] toByteArray(short[] arr) {
        int len = arr.length;
        byte[] b = new byte[len << 1];
        for (int i = 0; i < len; i++) {
            b[i * 2] = (byte) ((arr[i]) >> 8);
            b[i * 2 + 1] = (byte) ((arr[i]) >> 0);
        }
        return b;
    }

    // 转小端模式
    public static void shortToLittleByte(short[] temp, byte[] dest) {
        // dest must hold at least twice temp.length bytes, or the copy throws
        // ArrayIndexOutOfBoundsException.
        int index = 0;
        for (int i = 0; i < temp.length; i++) {
            byte[] tempShort = shortToByte(temp[i]);
            for (int j = 0; j < 2; j++) {
                dest[index++] = tempShort[j];
            }
        }
    }

    // 转大端模式
    public static void shortToBigByte(short[] temp, byte[] dest) {
        // Same length rule as shortToLittleByte, with the high byte first.
        int index = 0;
        for (int i = 0; i < temp.length; i++) {
            byte[] tempShort = shortToBigByte(temp[i]);
            for (int j = 0; j < 2; j++) {
                dest[index++] = tempShort[j];
            }
        }
    }

    /**
     * List<byte[]> 转 byte[]
     */
    public static byte[] listToArray(List<byte[]> audioBufferList) {

        // A null or empty list gives null, not an empty array, and a null element throws
        // NullPointerException. The first pass sums the lengths so the result is allocated once;
        // the second copies the chunks in list order.
        if (audioBufferList == null || audioBufferList.size() == 0)
            return null;

        int audioBufferSize = 0;
        for (int i = 0; i < audioBufferList.size(); i++) {
            audioBufferSize += audioBufferList.get(i).length;
        }
        byte[] audioBuffer = new byte[audioBufferSize];
        int index = 0;
        for (int i = 0; i < audioBufferList.size(); i++) {
            int length = audioBufferList.get(i).length;
            System.arraycopy(audioBufferList.get(i), 0, audioBuffer, index, length);
            index += length;
        }

        return audioBuffer;
    }

    /**
     * List<short[]> 转 short[]
     */
    public static short[] shortListToArray(List<short[]> audioBufferList) {

        if (audioBufferList == null || audioBufferList.size() == 0)
            return null;

        int audioBufferSize = 0;
        for (int i = 0; i < audioBufferList.size(); i++) {
            audioBufferSize += audioBufferList.get(i).length;
        }
        short[] audioBuffer = new short[audioBufferSize];
        int index = 0;
        for (int i = 0; i < audioBufferList.size(); i++) {
            int length = audioBufferList.get(i).length;
            System.arraycopy(audioBufferList.get(i), 0, audioBuffer, index, length);
            index += length;
        }

        return audioBuffer;
    }

    /**
     * 调节音频源数据的音量
     *
     * @param data       原始数据
     * @param dataAdjust 目标数据
     * @param volume     音量系数
     */
    public static void adjustVolume(short[] data, short[] dataAdjust, final float volume) {
        // The product is a float, so the short cast truncates toward zero: 101 at volume 0.5 gives
        // 50. dataAdjust needs at least data.length slots.
        for (int i = 0; i < data.length; i++) {
            // Clipped to the 16-bit range, so a loud sample made louder stays at full scale.
            dataAdjust[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, data[i] * volume));
        }
    }

    /**
     * Math.abs works on the int-promoted sample, so -32768 gives 32768 without overflow; the cap
     * then brings it down to 32767 so it fits a short.
     */
    private static short maxAbsValue(short[] data) {
        int score = 0;
        for (int i = 0; i < data.length; i++) {
            int widen = Math.abs(data[i]);
            if (widen > score) {
                score = widen;
            }
        }
        if (score > Short.MAX_VALUE) {
            score = Short.MAX_VALUE;
        }
        return (short) score;
    }

    /**
     * The level comes from the peak alone: a peak of 12000 gives index 12 and level 6, a peak from
     * 251 to 999 gives level 1, and 250 or less gives level 0.
     */
    public static int computeLevel(short[] data) {
        short body = maxAbsValue(data);

        if (body <= 0)
            body = 0;

        int index = body / 1000;
        if (index == 0) {
            if (body > 250) index = 1;
        }
        return levelTable[index];
    }

    /**
     * data holds interleaved pairs, and the length of dataTransfor sets how many pairs are read,
     * so data needs twice that many samples. The sum is taken in int so it cannot overflow, and
     * the division truncates toward zero: 1000 and -3 give 498.
     */
    public static void twoChannelToOne(short[] data, short[] dataTransfor) {
        int one = 0;
        for (int i = 0; i < dataTransfor.length; i++) {
            one = data[i * 2] + data[i * 2 + 1];
            one = one / 2;

            if (one > Short.MAX_VALUE)
                one = Short.MAX_VALUE;
            if (one < Short.MIN_VALUE)
                one = Short.MIN_VALUE;

            dataTransfor[i] = (short) one;
        }
    }

    /**
     * Holds the six bytes '#', '!', 'A', 'M', 'R' and a newline; nothing in this class reads it.
     */
    public static final byte[] AMR_HEAD = new byte[]{'#', '!', 'A', 'M', 'R', '\n'};
}
