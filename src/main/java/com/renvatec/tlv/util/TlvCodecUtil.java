/*
 * Converts signals to bytes and back by reflection over their annotated fields. On the way out,
 * encodeSignal encodes the body with encodeTlvSignal first, then sizes, fills and writes the
 * header in front of it. On the way in, decodeHeader reads the fixed-size header, and
 * decodeTlvSignal uses its moduleId and msgCode to find the class registered in the TlvStore and
 * fill a new instance from the body bytes. Nested signals and list elements go through one shared
 * TlvSignalTransformer, given the field's meta and the store.
 */
package com.renvatec.tlv.util;

import com.renvatec.tlv.TlvStore;
import com.renvatec.tlv.annotation.TlvHeaderField;
import com.renvatec.tlv.header.TlvAccessHeader;
import com.renvatec.tlv.meta.TlvFieldMeta;
import com.renvatec.tlv.signal.TlvSignal;
import com.renvatec.tlv.vl.TlvSignalTransformer;

import java.io.ByteArrayOutputStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The TLV codec that both stacks use. A header is its @TlvHeaderField fields in index order, each
 * big-endian at its size (Byte 1, Short 2, Integer 4, Long 8); its length counts header and body.
 * A body is, for each @TlvField field that is set, its tag byte, a 2-byte length and its value:
 * a number big-endian at its size, a String in UTF-8, a nested signal its own body; a List of
 * signals is one such entry per element.
 */
public class TlvCodecUtil {
    /**
     * One instance, created once and shared by every encode and decode call here.
     */
    private static final TlvSignalTransformer SIGNAL_TRANSFORMER = new TlvSignalTransformer();

    public static TlvAccessHeader buildHeader(long messageId, int moduleId, int msgCode) {
        // Only the low 32 bits of messageId survive the cast; e.g. 0x100000005 becomes message id
        // 5.
        return fillHeader(new TlvAccessHeader(), (int) messageId, moduleId, msgCode);
    }

    public static <H extends com.renvatec.tlv.vl.TlvAccessHeader> H fillHeader(H header, int messageId, int moduleId, int msgCode) {
        header.setVersion(com.renvatec.tlv.vl.TlvAccessHeader.CLIENT_VERSION);
        header.setEncrypted(com.renvatec.tlv.vl.TlvAccessHeader.ENCRYPT_FLAG);
        header.setLength(0);
        header.setMsgCode(msgCode);
        header.setMsgId(messageId);
        header.setModuleId(moduleId);
        return header;
    }

    /**
     * The signal's header, its length set, followed by its body.
     */
    public static byte[] encodeSignal(com.renvatec.tlv.vl.TlvSignal signal, TlvStore tlvStore) throws Exception {
        // The body is encoded first because the header's length field depends on its size.
        byte[] body = encodeTlvSignal(signal, tlvStore.getTlvFieldMeta(signal.getClass()), tlvStore);
        com.renvatec.tlv.vl.TlvAccessHeader header = signal.getHeader();
        // Sums the sizes of the header's own fields, so no length constant is needed; e.g. a
        // 12-byte header.TlvAccessHeader with a 5-byte body gives length 17.
        int headerLength = 0;
        for (Field field : headerFields(header.getClass())) {
            headerLength += sizeOf(field.getType());
        }
        // Must be set before the loop below, because the length is itself one of the fields
        // written.
        header.setLength(headerLength + body.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Field field : headerFields(header.getClass())) {
            // Each field is written at its own type's size in index order; a field left null
            // throws NullPointerException.
            out.write(Bits.put(((Number) field.get(header)).longValue(), sizeOf(field.getType())));
        }
        out.write(body);
        return out.toByteArray();
    }

    public static <T> T decodeHeader(Class<T> headerClass, byte[] bytes, TlvStore tlvStore) throws IllegalAccessException, InstantiationException {
        // Needs an accessible no-argument constructor; bytes shorter than the header's total size
        // throw ArrayIndexOutOfBoundsException in Bits.get.
        T header = headerClass.newInstance();
        int offset = 0;
        for (Field field : headerFields(headerClass)) {
            int size = sizeOf(field.getType());
            // Bits.get reads unsigned, then box narrows: 0xFFFF in a Short field becomes -1.
            field.set(header, box(field.getType(), Bits.get(bytes, offset, size)));
            offset += size;
        }
        return header;
    }

    public static TlvSignal decodeTlvSignal(TlvAccessHeader header, byte[] body, TlvStore tlvStore) throws Exception {
        // A registered class that does not extend signal.TlvSignal throws ClassCastException; an
        // unregistered pair returns null.
        return (TlvSignal) decodeTlvSignal(header.getModuleId(), header.getMsgCode(), body, tlvStore);
    }

    /**
     * The body as the class registered for moduleId and msgCode; null when none is.
     */
    public static Object decodeTlvSignal(int moduleId, int msgCode, byte[] body, TlvStore tlvStore) throws Exception {
        Class<?> type = tlvStore.getType(moduleId, msgCode);
        if (type == null) {
            return null;
        }
        return decodeTlvSignal(body, type, tlvStore.getTlvFieldMeta(type), tlvStore);
    }

    public static byte[] encodeTlvSignal(com.renvatec.tlv.vl.TlvSignal signal, TlvFieldMeta meta, TlvStore tlvStore) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (TlvFieldMeta fieldMeta : meta.getChildren()) {
            Object value = fieldMeta.getField().get(signal);
            // A List field writes one entry per element and nothing when empty; every element must
            // be a vl.TlvSignal or the cast throws.
            if (value instanceof List) {
                for (Object element : (List<?>) value) {
                    out.write(SIGNAL_TRANSFORMER.encode((com.renvatec.tlv.vl.TlvSignal) element, fieldMeta, tlvStore));
                }
            } else if (value instanceof com.renvatec.tlv.vl.TlvSignal) {
                out.write(SIGNAL_TRANSFORMER.encode((com.renvatec.tlv.vl.TlvSignal) value, fieldMeta, tlvStore));
            } else if (value != null) {
                byte[] bytes = encodeValue(value);
                // write(int) keeps only the tag's low 8 bits, matching the one-byte tag the
                // decoder reads.
                out.write(fieldMeta.getTag());
                // The length keeps the low 16 bits; e.g. a 300-byte String writes 0x01 0x2C and
                // then its bytes.
                out.write(Bits.putShort((short) bytes.length));
                out.write(bytes);
            }
        }
        return out.toByteArray();
    }

    /**
     * A body as a new instance of type; entries with a tag the class doesn't have are skipped, and
     * an entry whose length runs past the bytes throws.
     */
    @SuppressWarnings("unchecked")
    public static Object decodeTlvSignal(byte[] bytes, Class<?> type, TlvFieldMeta meta, TlvStore tlvStore) throws Exception {
        // Needs a no-argument constructor; fields with no entry in the body keep whatever it sets.
        Object signal = type.getDeclaredConstructor().newInstance();
        int offset = 0;
        while (offset < bytes.length) {
            // Each entry needs at least 3 bytes, a tag byte and a 2-byte length, before its value.
            if (offset + 3 > bytes.length) {
                throw new IllegalArgumentException("truncated entry at " + offset);
            }
            int tag = bytes[offset] & 0xff;
            // The length is unsigned, 0 to 65535; e.g. 05 00 03 61 62 63 is tag 5 with the 3-byte
            // value "abc", and offset moves on by 6.
            int length = (int) Bits.get(bytes, offset + 1, 2);
            offset += 3;
            if (offset + length > bytes.length) {
                throw new IllegalArgumentException("entry " + tag + " runs past the body");
            }
            byte[] value = Arrays.copyOfRange(bytes, offset, offset + length);
            offset += length;
            TlvFieldMeta fieldMeta = meta.getChild(tag);
            if (fieldMeta == null) {
                // Unknown tags are skipped only after offset has passed their value, so the
                // following entries still line up.
                continue;
            }
            Field field = fieldMeta.getField();
            if (List.class.isAssignableFrom(field.getType())) {
                // Reuses a list the instance already holds or creates one; repeated entries with
                // this tag append in body order.
                List<Object> list = (List<Object>) field.get(signal);
                if (list == null) {
                    list = new ArrayList<>();
                    field.set(signal, list);
                }
                list.add(SIGNAL_TRANSFORMER.decode(value, fieldMeta, tlvStore));
            } else if (com.renvatec.tlv.vl.TlvSignal.class.isAssignableFrom(field.getType())) {
                // For a single signal or plain field, a repeated tag overwrites the earlier value,
                // so the last entry wins.
                field.set(signal, SIGNAL_TRANSFORMER.decode(value, fieldMeta, tlvStore));
            } else {
                field.set(signal, decodeValue(field.getType(), value));
            }
        }
        return signal;
    }

    private static List<Field> headerFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getAnnotation(TlvHeaderField.class) != null) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        // Fields are collected subclass first, but index alone decides order; List.sort is stable,
        // so equal indexes keep subclass-first order.
        fields.sort(Comparator.comparingInt(f -> f.getAnnotation(TlvHeaderField.class).index()));
        return fields;
    }

    private static int sizeOf(Class<?> type) {
        if (type == Byte.class) {
            return 1;
        } else if (type == Short.class) {
            return 2;
        } else if (type == Integer.class) {
            return 4;
        } else if (type == Long.class) {
            return 8;
        }
        // Header fields and numeric body fields must use these boxed types; a primitive int header
        // field also lands here.
        throw new IllegalArgumentException("not a number type: " + type);
    }

    private static Object box(Class<?> type, long value) {
        if (type == Byte.class) {
            return (byte) value;
        } else if (type == Short.class) {
            return (short) value;
        } else if (type == Integer.class) {
            return (int) value;
        }
        return value;
    }

    private static byte[] encodeValue(Object value) {
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        // Other values must be Byte, Short, Integer or Long: a Double reaches sizeOf and throws
        // IllegalArgumentException, a non-Number throws ClassCastException.
        return Bits.put(((Number) value).longValue(), sizeOf(value.getClass()));
    }

    private static Object decodeValue(Class<?> type, byte[] value) {
        if (type == String.class) {
            return new String(value, StandardCharsets.UTF_8);
        }
        if (type.isPrimitive()) {
            // An int, long and the rest decode as their boxed types; the field unboxes the value.
            type = MethodType.methodType(type).wrap().returnType();
        }
        // The entry must match the type's size exactly; e.g. a 2-byte entry for an int field
        // throws here.
        if (value.length != sizeOf(type)) {
            throw new IllegalArgumentException("a " + type.getSimpleName() + " of " + value.length + " bytes");
        }
        return box(type, Bits.get(value, 0, value.length));
    }
}
