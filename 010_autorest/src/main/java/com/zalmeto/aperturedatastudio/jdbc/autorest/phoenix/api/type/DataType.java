package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.type;

/**
 * The framework's column types. Scalars belong to a family (numeric, character, binary, temporal);
 * widening stays inside a family where it can and otherwise falls back to character data.
 */
public enum DataType
{
    Null(0, 0), Bit(1, 1), Boolean(1, 1), TinyInt(2, 1), SmallInt(2, 2), Integer(2, 3), BigInt(2, 4), Numeric(2, 5), Decimal(2, 5),
    Real(2, 6), Float(2, 6), Double(2, 7), Char(3, 1), VarChar(3, 2), NVarChar(3, 2), VarCharIgnoreCase(3, 2), LongVarChar(3, 3), Clob(3, 4),
    Binary(4, 1), VarBinary(4, 2), LongVarBinary(4, 3), Blob(4, 4), Date(5, 1), Timestamp(5, 2), TimestampWithTimeZone(5, 3),
    Time(6, 1), TimeWithTimeZone(6, 2), GUID(7, 1), Variant(8, 1), Hierarchy(8, 2), Position(8, 3),
    List(9, 1), Map(9, 2), Set(9, 3), UDT(9, 4), Row(9, 5), Tuple(9, 6), Simple(9, 7);

    private final int family;
    private final int rank;

    DataType(int family, int rank)
    {
        this.family = family;
        this.rank = rank;
    }

    public boolean isComplexType()
    {
        return family == 9;
    }

    public boolean isLob()
    {
        return this == Clob || this == Blob || this == LongVarChar || this == LongVarBinary;
    }

    /**
     * The narrowest type that holds values of both: Null gives the other; within a family the
     * higher rank; across families LongVarChar when either is a long type, else VarChar.
     */
    public static DataType widen(DataType a, DataType b)
    {
        if (a == null || a == Null)
        {
            return b;
        }
        if (b == null || b == Null || a == b)
        {
            return a;
        }
        if (a.family == b.family && a.family != 9)
        {
            return a.rank >= b.rank ? a : b;
        }
        return a.isLob() || b.isLob() ? LongVarChar : VarChar;
    }

    /**
     * The type a column of type current takes on when a value of type next joins it.
     */
    public static DataType promote(DataType current, DataType next)
    {
        return widen(current, next);
    }
}
