package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import java.sql.Struct;
import java.util.Map;

/**
 * A value of a ROW type: its type name and its attributes in order.
 */
public class RowValue implements Struct {
    private final String typeName;
    private final Object[] attributes;

    public RowValue(String typeName, Object[] attributes) {
        this.typeName = typeName;
        this.attributes = attributes;
    }

    @Override
    public String getSQLTypeName() {
        return typeName;
    }

    @Override
    public Object[] getAttributes() {
        return attributes.clone();
    }

    @Override
    public Object[] getAttributes(Map<String, Class<?>> map) {
        return getAttributes();
    }
}
