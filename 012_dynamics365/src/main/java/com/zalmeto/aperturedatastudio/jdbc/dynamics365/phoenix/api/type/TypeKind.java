package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

/** The SQL kinds of a type, each with the SQL type code the type registry files it under. */
public enum TypeKind
{
    Null(0), Bit(14), Boolean(16), TinyInt(-6), SmallInt(5), Integer(4), BigInt(25), Decimal(3), Numeric(2),
    Real(7), Float(6), Double(8), Char(1), VarChar(12), VarCharIgnoreCase(12), NVarChar(-9), LongVarChar(-1),
    GUID(-11), Binary(-4), VarBinary(61), LongVarBinary(60), Date(91), Time(92), TimeWithTimeZone(94),
    Timestamp(93), TimestampWithTimeZone(95);

    private final int sqlType;

    TypeKind(int sqlType)
    {
        this.sqlType = sqlType;
    }

    public int getSqlType()
    {
        return sqlType;
    }
}
