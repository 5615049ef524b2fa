package com.renvatec.tlv.vl;

import com.renvatec.tlv.Tlvable;
import com.renvatec.tlv.annotation.TlvMessage;

/**
 * A message: its header and its @TlvField fields. Its class's @TlvMessage gives its module and
 * message code.
 */
public abstract class TlvSignal implements Tlvable {
    private transient TlvAccessHeader header;

    public TlvAccessHeader getHeader() {
        return header;
    }

    public void setHeader(TlvAccessHeader header) {
        this.header = header;
    }

    public static int getMsgCode(TlvSignal signal) {
        return signal.getClass().getAnnotation(TlvMessage.class).msgCode();
    }

    public static int getModuleId(TlvSignal signal) {
        return signal.getClass().getAnnotation(TlvMessage.class).moduleId();
    }
}
