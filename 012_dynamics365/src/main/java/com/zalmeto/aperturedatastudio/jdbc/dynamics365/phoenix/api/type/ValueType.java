package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

/** The SQL type a value is asked for in. */
public final class ValueType
{
    private final int sqlType;

    private ValueType(int sqlType)
    {
        this.sqlType = sqlType;
    }

    public static ValueType of(int sqlType)
    {
        return new ValueType(sqlType);
    }

    public int getSqlType()
    {
        return sqlType;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ValueType && ((ValueType) o).sqlType == sqlType;
    }

    @Override
    public int hashCode()
    {
        return sqlType;
    }
}
