package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.TypeInfo;

/**
 * The driver-specific attributes of a column that query translation reads: whether the column is
 * derived (computed by the driver, with no field on the server) and the type its values take.
 */
public class ColumnAttributes
{
    private final boolean derived;
    private final TypeInfo valueType;

    public ColumnAttributes(boolean derived, TypeInfo valueType)
    {
        this.derived = derived;
        this.valueType = valueType;
    }

    public boolean isDerived()
    {
        return derived;
    }

    public TypeInfo getValueType()
    {
        return valueType;
    }

    /** The type code that values are formatted by (see ValueFormatter). */
    public int getFormat()
    {
        return valueType.getTypeCode();
    }
}
