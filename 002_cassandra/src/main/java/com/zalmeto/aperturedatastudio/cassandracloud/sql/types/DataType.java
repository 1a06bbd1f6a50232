package com.zalmeto.aperturedatastudio.cassandracloud.sql.types;

/**
 * The SQL description of a column type: JDBC type, precision, scale and the adapter's type code.
 */
public abstract class DataType {
    public final int jdbcType;
    public final long precision;
    public final int scale;
    public final int typeCode;

    protected DataType(int jdbcType, long precision, int scale, int typeCode) {
        this.jdbcType = jdbcType;
        this.precision = precision;
        this.scale = scale;
        this.typeCode = typeCode;
    }
}
