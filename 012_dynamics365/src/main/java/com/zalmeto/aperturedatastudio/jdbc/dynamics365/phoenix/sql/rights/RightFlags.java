package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.sql.rights;

/**
 * Bit flags for access rights.
 */
public interface RightFlags {
    /**
     * Each flag is one distinct bit, so flags combine with OR.
     */
    int FLAG_1 = 1;
    int FLAG_2 = 2;
    int FLAG_4 = 4;
    int FLAG_8 = 8;
    int FLAG_16 = 16;
    int FLAG_32 = 32;
    /**
     * This and FLAG_128 lie outside FLAG_MASK_LOW_SIX, which equals 63.
     */
    int FLAG_64 = 64;
    int FLAG_128 = 128;

    /**
     * Mask of the six lowest flags.
     */
    int FLAG_MASK_LOW_SIX = FLAG_1 | FLAG_2 | FLAG_4 | FLAG_8 | FLAG_16 | FLAG_32;

}
