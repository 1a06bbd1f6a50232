package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

import java.math.BigDecimal;

/**
 * The bounds of the whole-number types as decimals, for range checks of decimal values (as
 * HSQLDB's NumberType keeps them).
 */
public final class NumericLimits {

    public static final BigDecimal INT_MAX_DECIMAL = BigDecimal.valueOf(Integer.MAX_VALUE);
    public static final BigDecimal INT_MIN_DECIMAL = BigDecimal.valueOf(Integer.MIN_VALUE);
    public static final BigDecimal LONG_MAX_DECIMAL = BigDecimal.valueOf(Long.MAX_VALUE);
    public static final BigDecimal LONG_MIN_DECIMAL = BigDecimal.valueOf(Long.MIN_VALUE);

    private NumericLimits() {
    }
}
