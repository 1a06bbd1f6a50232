package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import java.math.BigDecimal;

/**
 * A numeric type (HSQLDB's NumberType), with the bounds of the whole-number types as decimals for
 * range checks of decimal values.
 */
public final class NumericLimits extends TypeLimits {

    public static final BigDecimal INT_MAX_DECIMAL = BigDecimal.valueOf(Integer.MAX_VALUE);
    public static final BigDecimal INT_MIN_DECIMAL = BigDecimal.valueOf(Integer.MIN_VALUE);
    public static final BigDecimal LONG_MAX_DECIMAL = BigDecimal.valueOf(Long.MAX_VALUE);
    public static final BigDecimal LONG_MIN_DECIMAL = BigDecimal.valueOf(Long.MIN_VALUE);

    public NumericLimits(int typeCode, long precision, int scale) {
        this(typeCode, precision, scale, typeCode);
    }

    public NumericLimits(int typeCode, long precision, int scale, int typeId) {
        super(typeCode, precision, scale, typeId);
    }

    @Override
    public boolean isNumeric() {
        return true;
    }
}
