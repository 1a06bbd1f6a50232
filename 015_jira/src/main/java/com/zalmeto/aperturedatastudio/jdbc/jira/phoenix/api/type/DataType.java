package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/**
 * The framework's column types.
 */
public enum DataType
{
    Null, Bit, Boolean, TinyInt, SmallInt, Integer, BigInt, Numeric, Decimal,
    Real, Float, Double, Char, VarChar, NVarChar, VarCharIgnoreCase, LongVarChar, Clob,
    Binary, VarBinary, LongVarBinary, Blob, Date, Timestamp, TimestampWithTimeZone,
    Time, TimeWithTimeZone, GUID, Variant, Hierarchy, Position,
    List, Map, Set, UDT, Row, Tuple, Simple, bCJ;

    /** The numeric types in the order of the values they hold. */
    private static final DataType[] NUMERIC_ORDER = { TinyInt, SmallInt, Integer, BigInt, Decimal, Double };

    /** True for the types whose values hold other values: lists, maps, sets and structures. */
    public boolean isComplex()
    {
        return this == List || this == Map || this == Set || this == UDT || this == Row || this == Tuple;
    }

    /** The kind of Java value the type's values are read as: the type itself. */
    public DataType getValueType()
    {
        return this;
    }

    /** True for a type with single values. */
    public boolean isScalar()
    {
        return this != Null && !isComplex();
    }

    /** True for the character types. */
    public boolean isCharacterType()
    {
        return getTypeKind() == VarChar;
    }

    public boolean isDateType()
    {
        return this == Date;
    }

    /** True for the time types, with or without zone. */
    public boolean isTimeType()
    {
        return getTypeKind() == Time;
    }

    /** True for the timestamp types, with or without zone. */
    public boolean isTimestampType()
    {
        return getTypeKind() == Timestamp;
    }

    public boolean isBoolean()
    {
        return this == Boolean || this == Bit;
    }

    /** The kind a type's values are written as: text variants as VarChar, times with zone as without. */
    public DataType getTypeKind()
    {
        switch (this)
        {
            case Char:
            case NVarChar:
            case VarCharIgnoreCase:
            case LongVarChar:
            case Clob:
                return VarChar;
            case TimeWithTimeZone:
                return Time;
            case TimestampWithTimeZone:
                return Timestamp;
            default:
                return this;
        }
    }

    /**
     * The type that holds the values of both a and b: the wider number, Timestamp for dates and
     * timestamps, the other type when one is Null, else VarChar.
     */
    public static DataType promote(DataType a, DataType b)
    {
        if (a == null || a == Null)
            return b == null ? Null : b;
        if (b == null || b == Null || a == b)
            return a;
        int ia = numericRank(a), ib = numericRank(b);
        if (ia >= 0 && ib >= 0)
            return NUMERIC_ORDER[Math.max(ia, ib)];
        if ((a == Date || a == Timestamp) && (b == Date || b == Timestamp))
            return Timestamp;
        return VarChar;
    }

    private static int numericRank(DataType t)
    {
        if (t == Numeric)
            t = Decimal;
        else if (t == Real || t == Float)
            t = Double;
        for (int i = 0; i < NUMERIC_ORDER.length; i++)
            if (NUMERIC_ORDER[i] == t)
                return i;
        return -1;
    }
}
