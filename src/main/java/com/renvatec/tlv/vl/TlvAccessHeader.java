/*
 * Message header with five indexed fields: a one-byte version, a one-byte encrypted flag, a 16-bit
 * length, a 16-bit message code and a 32-bit message id, which add up to the 10 bytes of
 * HEADER_LENGTH. moduleId is not indexed. The length and message-code getters read their shorts
 * unsigned, and the setters keep the low 16 bits.
 */
package com.renvatec.tlv.vl;

import com.renvatec.tlv.Tlvable;
import com.renvatec.tlv.annotation.TlvHeaderField;

import java.io.Serializable;

public class TlvAccessHeader implements Tlvable, Serializable {

    public static final byte CLIENT_VERSION = 1;
    public static final byte HEADER_LENGTH = 10;
    public static final byte COMPRESS_FLAG = 0x00;
    public static final byte ENCRYPT_FLAG = 0x00;
    /**
     * Every indexed field starts as all ones, which is -1 in each type, until it is set.
     */
    @TlvHeaderField(index = 1)
    private Byte version = (byte) 0xFFFFFFFF;
    @TlvHeaderField(index = 2)
    private Byte encrypted = (byte) 0xFFFFFFFF;
    @TlvHeaderField(index = 3)
    private Short length = (short) 0xFFFFFFFF;
    @TlvHeaderField(index = 4)
    private Short msgCode = (short) 0xFFFFFFFF;
    @TlvHeaderField(index = 5)
    private Integer msgId = 0xFFFFFFFF;

    private Integer moduleId = 0;

    public Integer getModuleId() {
        return moduleId;
    }

    public void setModuleId(Integer moduleId) {
        this.moduleId = moduleId;
    }

    public Byte getVersion() {
        return version;
    }

    public void setVersion(Byte version) {
        this.version = version;
    }

    public Byte getEncrypted() {
        return encrypted;
    }

    public void setEncrypted(Byte encrypted) {
        this.encrypted = encrypted;
    }

    public Integer getLength() {
        // A null length reads as 0. The short is read unsigned, so 0xFFFF reads as 65535.
        return null == length ? 0 : length & 0xffff;
    }

    /**
     * shortValue keeps the low 16 bits, so 70000 is stored and read back as 4464; a null argument
     * throws NullPointerException.
     */
    public void setLength(Integer length) {
        this.length = length.shortValue();
    }

    /**
     * The default -1 reads as 65535, as in getLength.
     */
    public Integer getMsgCode() {
        return null == msgCode ? 0 : msgCode & 0xffff;
    }

    public void setMsgCode(Integer msgCode) {
        this.msgCode = msgCode.shortValue();
    }

    /**
     * Unlike length and message code, the id is returned signed, so the default reads as -1.
     */
    public Integer getMsgId() {
        return msgId;
    }

    public void setMsgId(Integer msgId) {
        this.msgId = msgId;
    }

    @Override
    public String toString() {
        return "TlvAccessHeader{" +
                "version=" + version +
                ", encrypted=" + encrypted +
                ", length=" + length +
                ", msgCode=" + msgCode +
                ", msgId=" + msgId +
                ", moduleId=" + moduleId +
                '}';
    }
}
