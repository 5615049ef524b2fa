package com.renvatec.tlv;

/**
 * Marks a class that the TLV codec encodes: a header or a signal.
 */
public interface Tlvable {
}
