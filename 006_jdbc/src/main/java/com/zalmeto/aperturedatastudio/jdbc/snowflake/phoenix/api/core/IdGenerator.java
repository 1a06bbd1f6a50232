package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random sources: one shared SecureRandom for secrets, random starting values for id counters,
 * and, as an instance, a plain random source a session can seed.
 */
public class IdGenerator {

    /** The seedable source of an instance. */
    private final Random random = new Random();

    public static final SecureRandom SECURE_RANDOM = new SecureRandom();
    public static final SecureRandom secureRandom = SECURE_RANDOM;

    public IdGenerator() {
    }

    public void setSeed(long seed) {
        random.setSeed(seed);
    }

    /** The next value in [0, 1) of this instance's source. */
    public double nextDouble() {
        return random.nextDouble();
    }

    /** A random non-negative long, so counters of different processes start apart. */
    public static long nextLong() {
        return SECURE_RANDOM.nextLong() & Long.MAX_VALUE;
    }
}
