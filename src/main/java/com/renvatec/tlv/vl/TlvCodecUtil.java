/*
 * Every call is forwarded to com.renvatec.tlv.util.TlvCodecUtil; what this class adds is narrowing
 * the shared codec's types to this package's TlvAccessHeader and TlvSignal. No state is kept here,
 * so calls may come in any order.
 */
package com.renvatec.tlv.vl;

import com.renvatec.tlv.TlvStore;
import com.renvatec.tlv.meta.TlvFieldMeta;

/**
 * TlvManagerVL's codec: com.renvatec.tlv.util.TlvCodecUtil with its 10-byte header, whose
 * moduleId is not on the wire.
 */
public class TlvCodecUtil {

    public static TlvAccessHeader buildHeader(int messageId, int moduleId, int msgCode) {
        // fillHeader fills the fresh TlvAccessHeader it is given and returns it.
        return com.renvatec.tlv.util.TlvCodecUtil.fillHeader(new TlvAccessHeader(), messageId, moduleId, msgCode);
    }

    public static byte[] encodeSignal(TlvSignal signal, TlvStore tlvStore) throws Exception {
        return com.renvatec.tlv.util.TlvCodecUtil.encodeSignal(signal, tlvStore);
    }

    public static byte[] encodeTlvSignal(TlvSignal signal, TlvFieldMeta meta, TlvStore tlvStore) throws Exception {
        return com.renvatec.tlv.util.TlvCodecUtil.encodeTlvSignal(signal, meta, tlvStore);
    }

    public static <T> T decodeHeader(Class<T> headerClass, byte[] bytes, TlvStore tlvStore) throws IllegalAccessException, InstantiationException {
        return com.renvatec.tlv.util.TlvCodecUtil.decodeHeader(headerClass, bytes, tlvStore);
    }

    public static TlvSignal decodeTlvSignal(TlvAccessHeader header, byte[] body, TlvStore tlvStore) throws Exception {
        // Takes moduleId and msgCode from the decoded header and hands the body to the int
        // overload below.
        return decodeTlvSignal(header.getModuleId(), header.getMsgCode(), body, tlvStore);
    }

    public static TlvSignal decodeTlvSignal(int moduleId, int msgCode, byte[] body, TlvStore tlvStore) throws Exception {
        // The shared decoder returns an Object; the cast throws ClassCastException if the type
        // found for moduleId and msgCode is not a TlvSignal.
        return (TlvSignal) com.renvatec.tlv.util.TlvCodecUtil.decodeTlvSignal(moduleId, msgCode, body, tlvStore);
    }

    public static Object decodeTlvSignal(byte[] bytes, Class<?> type, TlvFieldMeta meta, TlvStore tlvStore) throws Exception {
        return com.renvatec.tlv.util.TlvCodecUtil.decodeTlvSignal(bytes, type, meta, tlvStore);
    }
}
