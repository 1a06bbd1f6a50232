package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/** Makes data values of a kind (DataValue constants) from Java objects. */
public class ValueFactory {
    public static final ValueFactory INSTANCE = new ValueFactory();

    /** A value of the kind; with DataFormat.TEXT the value is kept as its text. */
    public DataValue createValue(int kind, int format, Object value) {
        if (format == DataFormat.TEXT) return new ObjectValue(DataValue.STRING, value == null ? null : value.toString());
        return new ObjectValue(kind, value);
    }

    public DataValue createValue(int kind, int format, int value) {
        return createValue(kind, format, Integer.valueOf(value));
    }

    /** A value of the kind the object's class implies. */
    public DataValue createValue(Object value, int format) {
        return createValue(kindOf(value), format, value);
    }

    public static int kindOf(Object value) {
        if (value instanceof Boolean) return DataValue.BOOLEAN;
        if (value instanceof Byte) return DataValue.BYTE;
        if (value instanceof Short) return DataValue.SHORT;
        if (value instanceof Integer) return DataValue.INT;
        if (value instanceof Long) return DataValue.LONG;
        if (value instanceof Float) return DataValue.FLOAT;
        if (value instanceof Double) return DataValue.DOUBLE;
        if (value instanceof BigDecimal) return DataValue.DECIMAL;
        if (value instanceof byte[]) return DataValue.BYTES;
        if (value instanceof String) return DataValue.STRING;
        if (value instanceof Timestamp || value instanceof TimeValue) return DataValue.TIMESTAMP;
        if (value instanceof Time) return DataValue.TIME;
        if (value instanceof java.util.Date) return DataValue.DATE;
        return DataValue.OBJECT;
    }

    /** The JDBC type of a parameter value. */
    public static int jdbcTypeOf(Object value) {
        switch (kindOf(value)) {
            case DataValue.BOOLEAN: return Types.BOOLEAN;
            case DataValue.BYTE: return Types.TINYINT;
            case DataValue.SHORT: return Types.SMALLINT;
            case DataValue.INT: return Types.INTEGER;
            case DataValue.LONG: return Types.BIGINT;
            case DataValue.FLOAT: return Types.REAL;
            case DataValue.DOUBLE: return Types.DOUBLE;
            case DataValue.DECIMAL: return Types.DECIMAL;
            case DataValue.BYTES: return Types.VARBINARY;
            case DataValue.STRING: return Types.VARCHAR;
            case DataValue.DATE: return Types.DATE;
            case DataValue.TIME: return Types.TIME;
            case DataValue.TIMESTAMP: return Types.TIMESTAMP;
            default: return Types.JAVA_OBJECT;
        }
    }

    /** The value as the Java object of a JDBC type (setObject with a target type). */
    public static Object convert(Object value, int jdbcType, BaseExceptions exceptions) throws SQLException {
        if (value == null) return null;
        DataValue v = new ObjectValue(kindOf(value), value);
        switch (jdbcType) {
            case Types.BIT: case Types.BOOLEAN: return v.getBoolean(exceptions);
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return v.getInt(exceptions);
            case Types.BIGINT: return v.getLong(exceptions);
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return v.getDouble(exceptions);
            case Types.NUMERIC: case Types.DECIMAL: return v.getBigDecimal(exceptions);
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR:
            case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: return v.getString(-1, exceptions);
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB: return v.getBytes(-1, exceptions);
            case Types.DATE: return v.getDate(null, exceptions);
            case Types.TIME: return v.getTime(-1, exceptions);
            case Types.TIMESTAMP: return v.getTimestamp(exceptions);
            default: return value;
        }
    }

    /** The JDBC type whose Java object is of this class (getObject with a class). */
    public static int jdbcTypeOfClass(Class<?> type) {
        if (type == Boolean.class) return Types.BOOLEAN;
        if (type == Integer.class || type == Short.class || type == Byte.class) return Types.INTEGER;
        if (type == Long.class) return Types.BIGINT;
        if (type == Double.class || type == Float.class) return Types.DOUBLE;
        if (type == BigDecimal.class) return Types.DECIMAL;
        if (type == String.class) return Types.VARCHAR;
        if (type == byte[].class) return Types.VARBINARY;
        if (type == java.sql.Date.class) return Types.DATE;
        if (type == Time.class) return Types.TIME;
        if (type == Timestamp.class) return Types.TIMESTAMP;
        return Types.JAVA_OBJECT;
    }
}
