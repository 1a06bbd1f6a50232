package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api;

/** Checks of conditions that the code relies on. */
public final class Assertions {
    private Assertions() { }

    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
