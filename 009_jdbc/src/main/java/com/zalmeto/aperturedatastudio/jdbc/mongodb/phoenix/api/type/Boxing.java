package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

public final class Boxing {

    private Boxing() {
    }

    /** value as an Integer; a value outside the int range is an ArithmeticException. */
    public static Integer boxInt(long value) {
        return Integer.valueOf(Math.toIntExact(value));
    }

    public static Long boxLong(long value) {
        return Long.valueOf(value);
    }
}
