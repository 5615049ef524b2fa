package com.renvatec.tlv.meta;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The meta of a signal class (its tagged fields, in children) or of one tagged field (its field
 * and tag).
 */
public class TlvFieldMeta {
    private final Field field;
    private final int tag;
    private final List<TlvFieldMeta> children = new ArrayList<>();

    public TlvFieldMeta(Field field, int tag) {
        this.field = field;
        this.tag = tag;
    }

    public Field getField() {
        return field;
    }

    public int getTag() {
        return tag;
    }

    public List<TlvFieldMeta> getChildren() {
        return children;
    }

    public TlvFieldMeta getChild(int tag) {
        for (TlvFieldMeta child : children) {
            if (child.tag == tag) {
                return child;
            }
        }
        return null;
    }
}
