package com.renvatec.tlv.header;

import com.renvatec.tlv.annotation.TlvHeaderField;

/**
 * TlvManager's header: vl's 10 bytes and a 2-byte moduleId, 12 bytes in all.
 */
public class TlvAccessHeader extends com.renvatec.tlv.vl.TlvAccessHeader {
    public static final byte HEADER_LENGTH = 12;

    @TlvHeaderField(index = 6)
    private Short module = 0;

    @Override
    public Integer getModuleId() {
        return module & 0xffff;
    }

    @Override
    public void setModuleId(Integer moduleId) {
        this.module = moduleId.shortValue();
    }
}
