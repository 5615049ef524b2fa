package com.renvatec.tlv.vl;

/**
 * TlvManagerVL's store; the same as TlvManager's.
 */
public class DefaultTlvStore extends com.renvatec.tlv.DefaultTlvStore {
}
