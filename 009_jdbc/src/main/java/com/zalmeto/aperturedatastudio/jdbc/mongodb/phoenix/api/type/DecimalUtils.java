package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

import java.math.BigDecimal;

public final class DecimalUtils {

    private DecimalUtils() {
    }

    /** value with a scale of at least 0, so it prints without an exponent of 10; the value is unchanged. */
    public static BigDecimal normalize(BigDecimal value) {
        return value.scale() < 0 ? value.setScale(0) : value;
    }
}
