package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

/**
 * A SQL column descriptor.
 */

public class ColumnDescriptor2
{
    /**
     * Public fields with no checks. Every field starts at zero until a caller sets it.
     */
    public short sqlType;
    public short sqlScale;
    public short sqlPrecision;
    public int length;
    public byte flags;
    public byte nullability;
    public int offset;
}
