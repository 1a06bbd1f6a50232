package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * One element of an array value, converted on request to the Java class of a JDBC type.
 */
public class ArrayElement {
    private final Object value;

    public ArrayElement(Object value) {
        this.value = value;
    }

    public boolean isNull() {
        return value == null;
    }

    public static Object[] newArray(int elementInfo, int count) {
        return new ArrayElement[count];
    }

    /** The type whose Java class a value of the JDBC type is returned as. */
    public static int toLocalType(int jdbcType) {
        switch (jdbcType) {
        case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR:
        case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR:
            return Types.VARCHAR;
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
            return Types.INTEGER;
        case Types.NUMERIC: case Types.DECIMAL:
            return Types.DECIMAL;
        case Types.FLOAT: case Types.DOUBLE:
            return Types.DOUBLE;
        case Types.BIT: case Types.BOOLEAN:
            return Types.BOOLEAN;
        case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY:
            return Types.VARBINARY;
        default:
            return jdbcType;
        }
    }

    /**
     * The value as the Java class of the local type; a string is cut to maxLength, a decimal set to
     * scale unless it is -9999.
     */
    public Object getObject(int localType, int maxLength, int scale, BaseConnection connection, BaseExceptions exceptions)
            throws SQLException {
        if (value == null)
            return null;
        try {
            switch (localType) {
            case Types.VARCHAR:
                String text = value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString();
                return text.length() > maxLength ? text.substring(0, maxLength) : text;
            case Types.INTEGER:
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case Types.BIGINT:
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case Types.DECIMAL:
                BigDecimal decimal = new BigDecimal(value.toString().trim());
                return scale == -9999 ? decimal : decimal.setScale(scale, java.math.RoundingMode.HALF_UP);
            case Types.DOUBLE:
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
            case Types.REAL:
                return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString().trim());
            case Types.BOOLEAN:
                return value instanceof Boolean ? value
                        : value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.valueOf(value.toString().trim());
            case Types.DATE:
                return value instanceof java.util.Date ? new Date(((java.util.Date) value).getTime()) : Date.valueOf(value.toString().trim());
            case Types.TIME:
                return value instanceof java.util.Date ? new Time(((java.util.Date) value).getTime()) : Time.valueOf(value.toString().trim());
            case Types.TIMESTAMP:
                return value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime()) : Timestamp.valueOf(value.toString().trim());
            case Types.VARBINARY:
                return value instanceof byte[] ? ((byte[]) value).clone() : value.toString().getBytes(StandardCharsets.UTF_8);
            default:
                return value;
            }
        } catch (IllegalArgumentException e) {
            throw exceptions.newExceptionWithArgs(6125, new String[] { String.valueOf(value) });
        }
    }
}
