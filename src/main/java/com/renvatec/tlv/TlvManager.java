/*
 * Process-wide singleton that turns TlvSignal objects into bytes and back through one
 * DefaultTlvStore, and hands out headers with rising message ids. Class metadata is registered
 * once through addTypeMetaCache, and encodeData and decode then use the same store. Codec
 * exceptions are caught and printed rather than thrown, and a failed encode or decode returns
 * null.
 */
package com.renvatec.tlv;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.bytes.ByteTools;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.signal.TlvSignal;
import com.renvatec.tlv.util.TlvCodecUtil;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TlvManager {

    /**
     * volatile so that the double-checked locking in getInstance does not let another thread see a
     * half-built instance.
     */
    private static volatile TlvManager instance = null;
    private AtomicLong messageId = new AtomicLong(0);
    /**
     * Set by the first addTypeMetaCache call, after which later lists are ignored.
     */
    private boolean addTypeFlag = false;
    private DefaultTlvStore defaultTlvStore;

    public static TlvManager getInstance() {
        if (instance == null) {
            synchronized (TlvManager.class) {
                if (instance == null) {
                    instance = new TlvManager();
                }
            }
        }
        return instance;
    }

    private TlvManager() {
        try {
            defaultTlvStore = new DefaultTlvStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first call registers anything, even if its list is empty. The flag is set before
     * the loop and is not synchronized; a class that fails is printed and the rest still register.
     */
    public void addTypeMetaCache(List<Class> classList) {
        if (!addTypeFlag) {
            addTypeFlag = true;
            for (Class cls : classList) {
                try {
                    defaultTlvStore.addTypeMetaCache(cls);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The id used is the counter value before the increment, so the first header gets 0 and the
     * next 1. The lock makes the read and the reset one step across threads.
     */
    public TlvAccessHeader buildHeader(int msgCode) {
        long messageId;
        synchronized (this) {
            messageId = this.messageId.getAndIncrement();
            if (messageId == Integer.MIN_VALUE) {
                this.messageId.set(0);
            }
        }
        return TlvCodecUtil.buildHeader(messageId, 0, msgCode);
    }

    public byte[] encodeData(TlvSignal tlvSignal) {
        byte[] encode = null;
        try {
            encode = TlvCodecUtil.encodeSignal(tlvSignal, defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encode;
    }

    public TlvSignal decode(byte[] data) {
        TlvSignal signal = null;
        // Data shorter than a header, or a header that fails to decode, gives null.
        if (data != null && data.length >= TlvAccessHeader.HEADER_LENGTH) {
            byte[] headerBytes = new byte[TlvAccessHeader.HEADER_LENGTH];
            System.arraycopy(data, 0, headerBytes, 0, headerBytes.length);
            int offset = headerBytes.length;
            TlvAccessHeader header;
            try {
                header = TlvCodecUtil.decodeHeader(TlvAccessHeader.class, headerBytes, defaultTlvStore);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return signal;
            } catch (InstantiationException e) {
                e.printStackTrace();
                return signal;
            } catch (Exception e) {
                e.printStackTrace();
                return signal;
            }

            // The header's length counts the whole message, header included: a length of 30 with a
            // 10-byte header means 20 body bytes at offset 10. Bytes past that are ignored.
            int bodyLength = header.getLength() - TlvAccessHeader.HEADER_LENGTH;
            // Truncated data is logged as JSON and hex and gives null; a length smaller than the
            // header gives null without a log.
            if ((data.length - headerBytes.length) < bodyLength) {
                MLog.e("error data head : " + DataJsonTranslation.objectToJson(header));
                MLog.e("error data : " + ByteTools.bytesToHexString(data));
            } else if (bodyLength >= 0) {
                byte[] bodyBytes = new byte[bodyLength];
                System.arraycopy(data, offset, bodyBytes, 0, bodyBytes.length);
                offset += bodyBytes.length;
                try {
                    signal = TlvCodecUtil.decodeTlvSignal(header, bodyBytes, defaultTlvStore);
                    signal.setHeader(header);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return signal;
    }
}
