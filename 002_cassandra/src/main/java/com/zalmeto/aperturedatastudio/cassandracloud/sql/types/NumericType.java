package com.zalmeto.aperturedatastudio.cassandracloud.sql.types;

/**
 * An exact or approximate numeric type.
 */
public class NumericType extends DataType {
    public NumericType(int jdbcType, long precision, int scale, int typeCode) {
        super(jdbcType, precision, scale, typeCode);
    }
}
