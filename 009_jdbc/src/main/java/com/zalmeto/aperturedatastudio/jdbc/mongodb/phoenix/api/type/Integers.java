package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

public final class Integers {

    private Integers() {
    }

    public static Integer valueOf(int value) {
        return Integer.valueOf(value);
    }
}
