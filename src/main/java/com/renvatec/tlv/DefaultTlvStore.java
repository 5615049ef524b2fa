/*
 * Maps a moduleId and msgCode pair to a registered signal class, and caches each class's @TlvField
 * fields with their tags. getType finds a class only after addTypeMetaCache has registered it,
 * while getTlvFieldMeta builds and caches meta on first request for any class. Two threads asking
 * for the same uncached class may both build its meta, and the last put wins.
 */
package com.renvatec.tlv;

import com.renvatec.tlv.annotation.TlvField;
import com.renvatec.tlv.annotation.TlvMessage;
import com.renvatec.tlv.meta.TlvFieldMeta;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the signal classes registered by addTypeMetaCache, keyed by moduleId and msgCode, and
 * each class's meta, built once.
 */
public class DefaultTlvStore implements TlvStore {
    private final Map<Long, Class<?>> types = new ConcurrentHashMap<>();
    private final Map<Class<?>, TlvFieldMeta> metas = new ConcurrentHashMap<>();

    /**
     * Registers a class that carries @TlvMessage; throws for one that doesn't.
     */
    public void addTypeMetaCache(Class<?> type) {
        TlvMessage message = type.getAnnotation(TlvMessage.class);
        if (message == null) {
            throw new IllegalArgumentException(type.getName() + " has no @TlvMessage");
        }
        // Builds the meta first, so getType never returns a class whose meta is not already
        // cached.
        getTlvFieldMeta(type);
        types.put(key(message.moduleId(), message.msgCode()), type);
    }

    @Override
    public TlvFieldMeta getTlvFieldMeta(Class<?> type) {
        TlvFieldMeta meta = metas.get(type);
        if (meta == null) {
            meta = new TlvFieldMeta(null, 0);
            // Walks up the superclasses, so inherited tagged fields are found too, with subclass
            // fields first.
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    TlvField tlvField = field.getAnnotation(TlvField.class);
                    if (tlvField != null) {
                        field.setAccessible(true);
                        meta.getChildren().add(new TlvFieldMeta(field, tlvField.tag()));
                    }
                }
            }
            metas.put(type, meta);
        }
        return meta;
    }

    @Override
    public Class<?> getType(int moduleId, int msgCode) {
        return types.get(key(moduleId, msgCode));
    }

    private static long key(int moduleId, int msgCode) {
        // moduleId fills the high 32 bits and msgCode the low 32; the mask stops a negative
        // msgCode from filling the high half. E.g. (1, 2) gives 0x100000002.
        return ((long) moduleId << 32) | (msgCode & 0xffffffffL);
    }
}
