package com.zalmeto.aperturedatastudio.jdbc.sharepoint.phoenix.sql.rights;

/**
 * Bit flag constants used by the rights classes.
 */
public interface RightFlags {
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    /**
     * FLAG_64 and FLAG_128 lie outside ALL_FLAGS (63 = 1+2+...+32), so ALL_FLAGS never includes
     * them.
     */
    public static final int FLAG_64 = 64;
    public static final int FLAG_128 = 128;

    /** Combination of FLAG_1 through FLAG_32. */
    public static final int ALL_FLAGS = 63;
}
