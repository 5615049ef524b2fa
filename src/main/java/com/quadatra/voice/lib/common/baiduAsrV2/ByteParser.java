package com.quadatra.voice.lib.common.baiduAsrV2;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Rebuilds length-prefixed packs from arbitrary read chunks; a partly read pack is carried over to
 * the next readAll call.
 */
public class ByteParser {
    private static final Logger logger = Logger.getLogger("main");

    private ByteArrayOutputStream respPack;

    /**
     * Bytes still missing from the current pack; only meaningful while respPack is not null.
     */
    private int packRemaining;

    /**
     * Header bytes of the next pack read so far; headerLen of them are valid.
     */
    private final byte[] header = new byte[4];
    private int headerLen;

    public List<byte[]> readAll(byte[] data, int offset, int len) {
        List<byte[]> result = new ArrayList<>();
        while (len > 0) {
            //read into the pack buffer; a finished pack is returned
            Result res = read(data, offset, len);
            if (res.result != null) {
                result.add(res.result);
            } else {
                logger.info("remaining:" + packRemaining);
            }

            offset += res.readLen;
            len -= res.readLen;
        }

        return result;
    }

    private Result read(byte[] data, int offset, int len) {
        Result result = new Result();
        int packLen;
        if (respPack != null) {
            packLen = packRemaining;
        } else {
            // The 4 header bytes may be split across chunks; the ones read so far are carried over.
            int headerRead = Math.min(4 - headerLen, len);
            System.arraycopy(data, offset, header, headerLen, headerRead);
            headerLen += headerRead;
            if (headerLen < 4) {
                result.readLen = headerRead;
                return result;
            }
            headerLen = 0;
            packLen = Util.bytesToInt(header, 0);//get header
            logger.info("new package:" + packLen);
            // Zero is allowed and yields an empty pack.
            if (packLen < 0) {
                throw new RuntimeException("Invalid pack size:" + packLen);
            }
            offset += headerRead;
            result.readLen += headerRead;
            len -= headerRead;

            respPack = new ByteArrayOutputStream();//init new pack buffer, grows with the received data
            packRemaining = packLen;
        }

        // E.g. packLen 100 with 60 bytes left: 60 are copied, 40 remain, nothing is returned; the
        // next chunk supplies the other 40.
        int readLen = packLen >= len ? len : packLen;
        respPack.write(data, offset, readLen);
        packRemaining -= readLen;
        result.readLen += readLen;
        if (packRemaining == 0) {//pack finished
            result.result = respPack.toByteArray();
            respPack = null;
        }

        return result;
    }

    private static class Result {
        public int readLen = 0;
        public byte[] result = null;
    }
}
