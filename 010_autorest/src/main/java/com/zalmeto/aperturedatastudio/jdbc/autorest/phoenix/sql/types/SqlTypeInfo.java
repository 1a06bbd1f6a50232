package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.sql.types;

import com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api.type.DataType;

import java.sql.Types;

/**
 * The column type of a driver type, with its name and its java.sql.Types code.
 */
public final class SqlTypeInfo
{
    private final DataType dataType;

    private SqlTypeInfo(DataType dataType)
    {
        this.dataType = dataType;
    }

    public static SqlTypeInfo forDataType(DataType dataType)
    {
        return new SqlTypeInfo(dataType);
    }

    /**
     * The driver type of a java.sql.Types code; codes without one give VarChar.
     */
    public static SqlTypeInfo forSqlType(int sqlType)
    {
        switch (sqlType)
        {
        case Types.BOOLEAN:
            return new SqlTypeInfo(DataType.Boolean);
        case Types.BIT:
            return new SqlTypeInfo(DataType.Bit);
        case Types.TINYINT:
            return new SqlTypeInfo(DataType.TinyInt);
        case Types.SMALLINT:
            return new SqlTypeInfo(DataType.SmallInt);
        case Types.INTEGER:
            return new SqlTypeInfo(DataType.Integer);
        case Types.BIGINT:
            return new SqlTypeInfo(DataType.BigInt);
        case Types.DECIMAL:
            return new SqlTypeInfo(DataType.Decimal);
        case Types.NUMERIC:
            return new SqlTypeInfo(DataType.Numeric);
        case Types.REAL:
            return new SqlTypeInfo(DataType.Real);
        case Types.DOUBLE:
            return new SqlTypeInfo(DataType.Double);
        case Types.DATE:
            return new SqlTypeInfo(DataType.Date);
        case Types.TIME:
            return new SqlTypeInfo(DataType.Time);
        case Types.TIMESTAMP:
            return new SqlTypeInfo(DataType.Timestamp);
        case Types.LONGVARCHAR:
            return new SqlTypeInfo(DataType.LongVarChar);
        case Types.VARBINARY:
            return new SqlTypeInfo(DataType.VarBinary);
        default:
            return new SqlTypeInfo(DataType.VarChar);
        }
    }

    public DataType getDataType()
    {
        return dataType;
    }

    public String getTypeName()
    {
        return dataType.name();
    }

    /**
     * The java.sql.Types code of the type; lists, maps and structures are OTHER.
     */
    public int getSqlType()
    {
        switch (dataType)
        {
        case Boolean:
            return Types.BOOLEAN;
        case Bit:
            return Types.BIT;
        case TinyInt:
            return Types.TINYINT;
        case SmallInt:
            return Types.SMALLINT;
        case Integer:
            return Types.INTEGER;
        case BigInt:
            return Types.BIGINT;
        case Decimal:
        case Numeric:
            return Types.DECIMAL;
        case Real:
        case Float:
        case Double:
            return Types.DOUBLE;
        case Date:
            return Types.DATE;
        case Time:
        case TimeWithTimeZone:
            return Types.TIME;
        case Timestamp:
        case TimestampWithTimeZone:
            return Types.TIMESTAMP;
        case Binary:
        case VarBinary:
        case LongVarBinary:
        case Blob:
            return Types.VARBINARY;
        case Char:
        case VarChar:
        case NVarChar:
        case VarCharIgnoreCase:
        case GUID:
            return Types.VARCHAR;
        case LongVarChar:
        case Clob:
            return Types.LONGVARCHAR;
        default:
            return Types.OTHER;
        }
    }
}
