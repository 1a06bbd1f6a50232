package com.zalmeto.aperturedatastudio.jdbc.autorest.pxrest.scanner;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.type.DataType;

/**
 * A column type as configured, e.g. "Decimal(10,2)=0,#key": the type, its length and scale, a
 * default value and the key and null flags. For a list, depth is the number of nested lists.
 */
public class TypeSpec
{
    public static final TypeSpec NULL_SPEC = new TypeSpec(DataType.Null);
    public static final TypeSpec OBJECT_SPEC = new TypeSpec(DataType.UDT);

    public DataType kind;
    public int depth;
    public boolean hasFixedLength;
    public long fixedLength;
    public int scale;
    public String defaultValue;
    public boolean nullable = true;
    public boolean primaryKey;

    public TypeSpec(DataType kind)
    {
        this.kind = kind;
    }
}
