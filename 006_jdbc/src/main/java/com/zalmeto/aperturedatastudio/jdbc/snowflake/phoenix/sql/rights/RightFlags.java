package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rights;

/**
 * Bit flags for rights, combined with bitwise OR.
 */
public interface RightFlags {

    /**
     * Each flag sets one distinct bit, so OR-combined values fit in one byte.
     */
    int FLAG_1 = 0b00000001;
    int FLAG_2 = 0b00000010;
    int FLAG_4 = 0b00000100;
    int FLAG_8 = 0b00001000;
    int FLAG_16 = 0b00010000;
    int FLAG_32 = 0b00100000;
    /**
     * FLAG_64 and FLAG_128 fall outside the low-six-flags mask.
     */
    int FLAG_64 = 0b01000000;
    int FLAG_128 = 0b10000000;

    /**
     * Bitmask covering the lowest six flags.
     */
    int LOW_SIX_FLAGS_MASK = 0b00111111;
}
