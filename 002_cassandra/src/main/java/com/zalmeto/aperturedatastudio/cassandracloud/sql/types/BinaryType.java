package com.zalmeto.aperturedatastudio.cassandracloud.sql.types;

/**
 * A date, time or timestamp type held in binary form, with its fractional-second digits as scale.
 */
public class BinaryType extends DataType {
    public final int nativeType;

    public BinaryType(int jdbcType, int nativeType, int fractionDigits, int typeCode) {
        super(jdbcType, 0, fractionDigits, typeCode);
        this.nativeType = nativeType;
    }
}
