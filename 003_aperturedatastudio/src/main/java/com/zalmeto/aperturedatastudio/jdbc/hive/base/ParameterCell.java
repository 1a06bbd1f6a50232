package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;

/** A bound parameter value of any type; its text form is what the handler writes as a literal. */
public class ParameterCell extends BaseValue {
    private final Object value;

    public ParameterCell(BaseConnection connection, Object value, int sqlType) {
        super(connection, sqlType);
        this.value = value;
        this.isNull = value == null;
    }

    @Override
    public String getString(int scale, BaseExceptions exceptions) throws SQLException {
        if (value == null) return null;
        if (value instanceof byte[]) return new String((byte[]) value, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (value instanceof BigDecimal) return ((BigDecimal) value).toPlainString();
        return value.toString();
    }

    @Override
    public Object getObject(BaseExceptions exceptions) { return value; }

    @Override
    public byte[] getBytes(int maxFieldSize, com.zalmeto.aperturedatastudio.jdbc.hive.util.DriverConfig config, BaseExceptions exceptions) throws SQLException {
        return value instanceof byte[] ? (byte[]) value : super.getBytes(maxFieldSize, config, exceptions);
    }

    /** The SQL type a Java object is bound as. */
    public static int typeOf(Object o) {
        if (o == null) return Types.NULL;
        if (o instanceof String) return Types.VARCHAR;
        if (o instanceof Integer) return Types.INTEGER;
        if (o instanceof Long) return Types.BIGINT;
        if (o instanceof Short) return Types.SMALLINT;
        if (o instanceof Byte) return Types.TINYINT;
        if (o instanceof Boolean) return Types.BOOLEAN;
        if (o instanceof Float) return Types.REAL;
        if (o instanceof Double) return Types.DOUBLE;
        if (o instanceof BigDecimal) return Types.DECIMAL;
        if (o instanceof java.sql.Timestamp) return Types.TIMESTAMP;
        if (o instanceof java.sql.Date) return Types.DATE;
        if (o instanceof java.sql.Time) return Types.TIME;
        if (o instanceof byte[]) return Types.BINARY;
        return Types.JAVA_OBJECT;
    }

    /** The Java class a column of an SQL type is read as. */
    public static String className(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER: return Integer.class.getName();
            case Types.BIGINT: return Long.class.getName();
            case Types.SMALLINT: return Short.class.getName();
            case Types.TINYINT: return Byte.class.getName();
            case Types.BOOLEAN: case Types.BIT: return Boolean.class.getName();
            case Types.REAL: return Float.class.getName();
            case Types.DOUBLE: case Types.FLOAT: return Double.class.getName();
            case Types.DECIMAL: case Types.NUMERIC: return BigDecimal.class.getName();
            case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
            case Types.DATE: return java.sql.Date.class.getName();
            case Types.TIME: return java.sql.Time.class.getName();
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return byte[].class.getName();
            default: return String.class.getName();
        }
    }
}
