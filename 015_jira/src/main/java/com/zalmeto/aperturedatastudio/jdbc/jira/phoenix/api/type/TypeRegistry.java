package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.Request;

import java.sql.Types;

/**
 * A driver's type set. Each add method describes one type with its SQL code and limits and
 * registers the TypeInfo that createType makes for it; the arguments after the name are the
 * literal prefix and suffix, the type's own limits and the create parameters.
 */
public abstract class TypeRegistry extends TypeFactory<TypeInfo>
{
    /** The type a JSON value maps to for this request. */
    public abstract TypeInfo getJsonType(Request request);

    /** The type of plain strings for this request. */
    public abstract TypeInfo getStringType(Request request);

    public abstract TypeInfo createType(TypeSpec type);

    /** The registered type of that name in any case, or null. */
    public TypeInfo lookupType(String name)
    {
        return findType(name);
    }

    private void add(int index, String name, DataType kind, int code, int precision, long maxLength, int defaultScale, Integer minScale,
            Integer maxScale, String prefix, String suffix, String createParams, TextTypes text)
    {
        register(index, name, createType(new TypeSpec(index, name, kind, code, precision, maxLength, defaultScale, minScale, maxScale,
                prefix, suffix, createParams, text)));
    }

    private void addExact(int index, String name, DataType kind, int code, int precision, String prefix, String suffix, String createParams)
    {
        Integer zero = IntegerCache.valueOf(0);
        add(index, name, kind, code, precision, 0, 0, zero, zero, prefix, suffix, createParams, null);
    }

    public void addBigIntType(int index, String name, String prefix, String suffix, String createParams)
    {
        addExact(index, name, DataType.BigInt, Types.BIGINT, 19, prefix, suffix, createParams);
    }

    public void addIntegerType(int index, String name, String prefix, String suffix, String createParams)
    {
        addExact(index, name, DataType.Integer, Types.INTEGER, 10, prefix, suffix, createParams);
    }

    public void addSmallIntType(int index, String name, String prefix, String suffix, String createParams)
    {
        addExact(index, name, DataType.SmallInt, Types.SMALLINT, 5, prefix, suffix, createParams);
    }

    public void addTinyIntType(int index, String name, String prefix, String suffix, String createParams)
    {
        addExact(index, name, DataType.TinyInt, Types.TINYINT, 3, prefix, suffix, createParams);
    }

    public void addBitType(int index, String name, String prefix, String suffix, String createParams)
    {
        addExact(index, name, DataType.Bit, Types.BIT, 1, prefix, suffix, createParams);
    }

    public void addBooleanType(int index, String name, String prefix, String suffix, String createParams)
    {
        addExact(index, name, DataType.Boolean, Types.BOOLEAN, 1, prefix, suffix, createParams);
    }

    public void addDoubleType(int index, String name, String prefix, String suffix, String createParams)
    {
        add(index, name, DataType.Double, Types.DOUBLE, 15, 0, 0, null, null, prefix, suffix, createParams, null);
    }

    public void addFloatType(int index, String name, String prefix, String suffix, String createParams)
    {
        add(index, name, DataType.Float, Types.FLOAT, 15, 0, 0, null, null, prefix, suffix, createParams, null);
    }

    /** A type with no size, named by the caller; its kind is the DataType of that name. */
    public void addSimpleType(int index, String name, String prefix, String suffix, String createParams)
    {
        add(index, name, DataType.valueOf(name), Types.OTHER, 0, 0, 0, null, null, prefix, suffix, createParams, null);
    }

    public void addDateType(int index, String name, String prefix, String suffix, String createParams)
    {
        add(index, name, DataType.Date, Types.DATE, 10, 0, 0, null, null, prefix, suffix, createParams, null);
    }

    /** scale: the default fractional-seconds digits, at most 9. */
    public void addTimeType(int index, String name, String prefix, String suffix, int scale, String createParams)
    {
        add(index, name, DataType.Time, Types.TIME, scale == 0 ? 8 : 9 + scale, 0, scale, IntegerCache.valueOf(0), IntegerCache.valueOf(9),
                prefix, suffix, createParams, null);
    }

    public void addTimestampType(int index, String name, String prefix, String suffix, int scale, String createParams)
    {
        add(index, name, DataType.Timestamp, Types.TIMESTAMP, scale == 0 ? 19 : 20 + scale, 0, scale, IntegerCache.valueOf(0),
                IntegerCache.valueOf(9), prefix, suffix, createParams, null);
    }

    /** maxPrecision digits at most, scale digits after the point by default. */
    public void addDecimalType(int index, String name, String prefix, String suffix, long maxPrecision, int scale, String createParams)
    {
        add(index, name, DataType.Decimal, Types.DECIMAL, (int) maxPrecision, 0, scale, IntegerCache.valueOf(0), (int) maxPrecision,
                prefix, suffix, createParams, null);
    }

    public void addCharType(int index, String name, String prefix, String suffix, TextTypes text, long maxLength, String createParams)
    {
        add(index, name, DataType.Char, Types.CHAR, (int) maxLength, maxLength, 0, null, null, prefix, suffix, createParams, text);
    }

    public void addVarCharType(int index, String name, String prefix, String suffix, TextTypes text, long maxLength, String createParams)
    {
        add(index, name, DataType.VarChar, Types.VARCHAR, (int) maxLength, maxLength, 0, null, null, prefix, suffix, createParams, text);
    }

    public void addNVarCharType(int index, String name, String prefix, String suffix, TextTypes text, long maxLength, String createParams)
    {
        add(index, name, DataType.NVarChar, Types.NVARCHAR, (int) maxLength, maxLength, 0, null, null, prefix, suffix, createParams, text);
    }

    public void addLongVarCharType(int index, String name, String prefix, String suffix, TextTypes text, long maxLength, String createParams)
    {
        add(index, name, DataType.LongVarChar, Types.LONGVARCHAR, (int) maxLength, maxLength, 0, null, null, prefix, suffix, createParams,
                text);
    }

    public void addBinaryType(int index, String name, String prefix, String suffix, long maxLength, String createParams)
    {
        add(index, name, DataType.Binary, Types.BINARY, (int) maxLength, maxLength, 0, null, null, prefix, suffix, createParams, null);
    }

    public void addVarBinaryType(int index, String name, String prefix, String suffix, long maxLength, String createParams)
    {
        add(index, name, DataType.VarBinary, Types.VARBINARY, (int) maxLength, maxLength, 0, null, null, prefix, suffix, createParams, null);
    }

    public void addLongVarBinaryType(int index, String name, String prefix, String suffix, long maxLength, String createParams)
    {
        add(index, name, DataType.LongVarBinary, Types.LONGVARBINARY, (int) maxLength, maxLength, 0, null, null, prefix, suffix,
                createParams, null);
    }
}
