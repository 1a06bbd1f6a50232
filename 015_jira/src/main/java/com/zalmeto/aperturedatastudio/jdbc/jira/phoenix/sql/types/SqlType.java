package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type.DataType;

import java.sql.Types;

/** The framework type that holds values of a JDBC type code (java.sql.Types). */
public final class SqlType
{
    private final int jdbcType;
    private final DataType dataType;

    private SqlType(int jdbcType, DataType dataType)
    {
        this.jdbcType = jdbcType;
        this.dataType = dataType;
    }

    /** The type for the code; codes without a type of their own are held as VarChar. */
    public static SqlType fromJdbcType(int jdbcType)
    {
        return new SqlType(jdbcType, dataTypeOf(jdbcType));
    }

    private static DataType dataTypeOf(int code)
    {
        switch (code)
        {
            case Types.BIT: return DataType.Bit;
            case Types.BOOLEAN: return DataType.Boolean;
            case Types.TINYINT: return DataType.TinyInt;
            case Types.SMALLINT: return DataType.SmallInt;
            case Types.INTEGER: return DataType.Integer;
            case Types.BIGINT: return DataType.BigInt;
            case Types.NUMERIC: return DataType.Numeric;
            case Types.DECIMAL: return DataType.Decimal;
            case Types.REAL: return DataType.Real;
            case Types.FLOAT: return DataType.Float;
            case Types.DOUBLE: return DataType.Double;
            case Types.CHAR: return DataType.Char;
            case Types.NVARCHAR: return DataType.NVarChar;
            case Types.LONGVARCHAR: return DataType.LongVarChar;
            case Types.CLOB: return DataType.Clob;
            case Types.BINARY: return DataType.Binary;
            case Types.VARBINARY: return DataType.VarBinary;
            case Types.LONGVARBINARY: return DataType.LongVarBinary;
            case Types.BLOB: return DataType.Blob;
            case Types.DATE: return DataType.Date;
            case Types.TIME: return DataType.Time;
            case Types.TIME_WITH_TIMEZONE: return DataType.TimeWithTimeZone;
            case Types.TIMESTAMP: return DataType.Timestamp;
            case Types.TIMESTAMP_WITH_TIMEZONE: return DataType.TimestampWithTimeZone;
            default: return DataType.VarChar;
        }
    }

    public int getJdbcType()
    {
        return jdbcType;
    }

    public DataType getDataType()
    {
        return dataType;
    }

    /** The name the type registries know the type by, such as "VarChar". */
    public String getTypeName()
    {
        return dataType.name();
    }
}
