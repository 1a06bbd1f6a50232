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
    List, Map, Set, UDT, Row, Tuple, Simple, bCJ
}
