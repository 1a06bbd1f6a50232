package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import java.security.SecureRandom;

/**
 * Unpredictable numbers shared by the driver.
 */
public final class RandomSource {
    private static final SecureRandom RANDOM = new SecureRandom();

    private RandomSource() {
    }

    public static long nextLong() {
        return RANDOM.nextLong();
    }
}
