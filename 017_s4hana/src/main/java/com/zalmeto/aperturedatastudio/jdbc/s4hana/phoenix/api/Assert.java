package com.zalmeto.aperturedatastudio.jdbc.s4hana.phoenix.api;

/** Checks of conditions that the code relies on. */
public final class Assert {
    private Assert() { }

    public static void isTrue(boolean condition) {
        if (!condition) {
            throw new IllegalStateException("Assertion failed");
        }
    }
}
