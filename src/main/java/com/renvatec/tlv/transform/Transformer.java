package com.renvatec.tlv.transform;

import com.renvatec.tlv.TlvStore;
import com.renvatec.tlv.meta.TlvFieldMeta;

/**
 * Encodes a field's value of type T to R and back.
 */
public interface Transformer<T, R> {
    R encode(T value, TlvFieldMeta tlvFieldMeta, TlvStore tlvStore) throws Exception;

    T decode(R value, TlvFieldMeta tlvFieldMeta, TlvStore tlvStore) throws Exception;
}
