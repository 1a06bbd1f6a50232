package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

/** Array helpers of the SQL layer. */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    /** The elements of source from start (inclusive) to end (exclusive). */
    public static int[] copyOf(int[] source, int start, int end) {
        return java.util.Arrays.copyOfRange(source, start, end);
    }
}
