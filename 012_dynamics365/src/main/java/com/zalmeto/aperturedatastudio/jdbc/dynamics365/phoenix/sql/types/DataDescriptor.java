package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.types;

/**
 * How values of a type are stored: SQL type, length (or precision) and scale. Each kind of
 * descriptor answers true to its own is... test.
 */
public class DataDescriptor
{
    public final int sqlType;
    public final long length;
    public final Integer scale;
    public final int nativeType;

    protected DataDescriptor(int sqlType, long length, Integer scale, int nativeType)
    {
        this.sqlType = sqlType;
        this.length = length;
        this.scale = scale;
        this.nativeType = nativeType;
    }

    public SqlCollation getCollation()
    {
        return null;
    }

    public boolean isNumber()
    {
        return false;
    }

    public boolean isCharacter()
    {
        return false;
    }

    public boolean isDateTime()
    {
        return false;
    }

    public boolean isBoolean()
    {
        return false;
    }

    public boolean isBinary()
    {
        return false;
    }

    public boolean isInterval()
    {
        return false;
    }
}
