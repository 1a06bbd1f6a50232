package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import java.security.SecureRandom;

/**
 * Random sources: one shared SecureRandom for secrets, and random starting values for id counters.
 */
public final class IdGenerator {

    public static final SecureRandom SECURE_RANDOM = new SecureRandom();
    public static final SecureRandom secureRandom = SECURE_RANDOM;

    private IdGenerator() {
    }

    /** A random non-negative long, so counters of different processes start apart. */
    public static long nextLong() {
        return SECURE_RANDOM.nextLong() & Long.MAX_VALUE;
    }
}
