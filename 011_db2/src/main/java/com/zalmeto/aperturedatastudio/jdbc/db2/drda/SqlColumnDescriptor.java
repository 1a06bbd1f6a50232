package com.zalmeto.aperturedatastudio.jdbc.db2.drda;

/**
 * A SQL column descriptor.
 */

public class SqlColumnDescriptor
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

    /** The name of a user-defined type to bind the value as; null for the built-in types. */
    public String getTypeName(int column, com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseExceptions exceptions)
    {
        return sqlType == java.sql.Types.DISTINCT || sqlType == java.sql.Types.STRUCT
            ? DrdaConstants.getJdbcTypeName(sqlType) : null;
    }
}
