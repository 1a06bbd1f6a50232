package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * An interval type (HSQLDB's IntervalType): the precision of its leading field and the digits of
 * its fraction of a second.
 */
public class ScaledLimits extends TypeLimits {

    private ScaledLimits(int typeCode, long precision, int scale, int typeId) {
        super(typeCode, precision, scale, typeId);
    }

    /** The interval type of the code; a negative precision or scale fails with 5592. */
    public static ScaledLimits create(int typeCode, long precision, int scale, int typeId) {
        if (precision < 0 || scale < 0) {
            throw com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors.create(5592);
        }
        return new ScaledLimits(typeCode, precision, scale, typeId);
    }

    @Override
    public boolean isScaled() {
        return true;
    }
}
