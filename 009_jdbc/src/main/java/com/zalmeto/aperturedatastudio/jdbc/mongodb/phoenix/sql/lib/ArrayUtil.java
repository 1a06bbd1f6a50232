package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    public static void fill(int[] array, int value) {
        java.util.Arrays.fill(array, value);
    }

    /** A new array of the elements from start (inclusive) to end (exclusive). */
    public static int[] copyRange(int[] array, int start, int end) {
        return java.util.Arrays.copyOfRange(array, start, end);
    }

    /**
     * A copy of array with addition inserted at position (adjust 1) or the element at position
     * removed (adjust -1, addition null), as the engine (HSQLDB) adjusts its arrays.
     */
    public static Object resize(Object array, Object addition, int position, int adjust) {
        return org.hsqldb.lib.ArrayUtil.toAdjustedArray(array, addition, position, adjust);
    }
}
