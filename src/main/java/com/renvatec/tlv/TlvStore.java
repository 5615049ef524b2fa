package com.renvatec.tlv;

import com.renvatec.tlv.meta.TlvFieldMeta;

/**
 * The registered signal classes: their metas, and the class for a module and message code.
 */
public interface TlvStore {
    TlvFieldMeta getTlvFieldMeta(Class<?> type);

    Class<?> getType(int moduleId, int msgCode);
}
