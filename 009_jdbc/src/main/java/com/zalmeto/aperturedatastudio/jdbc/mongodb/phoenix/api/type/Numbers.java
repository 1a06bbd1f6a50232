package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

public final class Numbers {

    private Numbers() {
    }

    /** The number made by the leading decimal digits of s; 0 when it starts with none. */
    public static int parseInt(String s) {
        int value = 0;
        for (int i = 0; i < s.length() && Character.isDigit(s.charAt(i)); i++) {
            value = Math.addExact(Math.multiplyExact(value, 10), Character.digit(s.charAt(i), 10));
        }
        return value;
    }
}
