package com.renvatec.tlv.signal;

/**
 * A message of TlvManager's stack, whose header is a 12-byte header.TlvAccessHeader.
 */
public abstract class TlvSignal extends com.renvatec.tlv.vl.TlvSignal {
}
