package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;


import java.math.BigDecimal;
import java.sql.Types;

/**
 * A numeric type (HSQLDB's NumberType): TINYINT, SMALLINT, INTEGER, BIGINT, the floating types and
 * DECIMAL/NUMERIC with their precision and scale.
 */
public class IntegerType extends SqlTypes {

    public static final BigDecimal MAX_INT_DECIMAL = BigDecimal.valueOf(Integer.MAX_VALUE);
    public static final BigDecimal MIN_INT_DECIMAL = BigDecimal.valueOf(Integer.MIN_VALUE);
    public static final BigDecimal MAX_LONG_DECIMAL = BigDecimal.valueOf(Long.MAX_VALUE);
    public static final BigDecimal MIN_LONG_DECIMAL = BigDecimal.valueOf(Long.MIN_VALUE);

    private boolean signed = true;
    /** Precision and scale that a DECIMAL value is held to; the declared ones until setBounds. */
    private long maxPrecision;
    private int maxScale;

    public IntegerType(int typeCode, long precision, int scale) {
        this(typeCode, precision, scale, 0);
    }

    public IntegerType(int typeCode, long precision, int scale, int nativeTypeId) {
        super(toSqlTypeCode(typeCode), precision, scale, nativeTypeId);
        this.maxPrecision = precision;
        this.maxScale = scale;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    /** Sets the precision and scale (as from SqlTypes.defaultBounds) that values are held to. */
    public void setBounds(long[] bounds) {
        this.maxPrecision = bounds[0];
        this.maxScale = (int) bounds[1];
    }

    @Override
    public boolean isNumber() {
        return true;
    }

    @Override
    public boolean isSigned() {
        return signed;
    }

    boolean isExact() {
        return typeCode != Types.REAL && typeCode != Types.FLOAT && typeCode != Types.DOUBLE;
    }

    @Override
    public String getTypeName() {
        switch (typeCode) {
            case Types.TINYINT: return "TINYINT";
            case Types.SMALLINT: return "SMALLINT";
            case Types.INTEGER: return "INTEGER";
            case SQL_BIGINT: return "BIGINT";
            case Types.REAL: return "REAL";
            case Types.FLOAT: return "FLOAT";
            case Types.DOUBLE: return "DOUBLE";
            case Types.NUMERIC: return "NUMERIC";
            default: return "DECIMAL";
        }
    }

    @Override
    public int getJDBCPrecision() {
        switch (typeCode) {
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return 17;
            case Types.NUMERIC: case Types.DECIMAL: return (int) Math.min(maxPrecision, Integer.MAX_VALUE);
            default: return (int) precision;
        }
    }

    @Override
    public int getJDBCScale() {
        return typeCode == Types.NUMERIC || typeCode == Types.DECIMAL ? maxScale : 0;
    }

    @Override
    public int getDisplaySize() {
        switch (typeCode) {
            case Types.REAL: case Types.FLOAT: case Types.DOUBLE: return 23;
            case Types.NUMERIC: case Types.DECIMAL:
                return getJDBCPrecision() + (maxScale > 0 ? 2 : 1);
            default: return (int) precision + 1;
        }
    }

    @Override
    public Object convert(Object session, Object value, SqlTypes from) {
        if (value == null) {
            return null;
        }
        BigDecimal d;
        try {
            d = toDecimal(value);
        } catch (NumberFormatException e) {
            if (!isExact() && value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            throw cannotConvert(value);
        }
        switch (typeCode) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                d = round(d, 0);
                if (d.compareTo(MAX_INT_DECIMAL) > 0 || d.compareTo(MIN_INT_DECIMAL) < 0) {
                    throw cannotConvert(value);
                }
                if (typeCode != Types.INTEGER) {
                    int bits = typeCode == Types.TINYINT ? 8 : 16;
                    int v = d.intValue();
                    if (signed ? (v >= 1 << (bits - 1) || v < -(1 << (bits - 1))) : (v >= 1 << bits || v < 0)) {
                        throw cannotConvert(value);
                    }
                }
                return d.intValue();
            case SQL_BIGINT:
                d = round(d, 0);
                if (d.compareTo(MAX_LONG_DECIMAL) > 0 || d.compareTo(MIN_LONG_DECIMAL) < 0) {
                    throw cannotConvert(value);
                }
                return d.longValue();
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
                return value instanceof Number && !(value instanceof BigDecimal) ? ((Number) value).doubleValue() : d.doubleValue();
            default:
                d = round(d, maxScale);
                if (d.precision() - d.scale() > maxPrecision - maxScale) {
                    throw cannotConvert(value);
                }
                return d;
        }
    }
}
