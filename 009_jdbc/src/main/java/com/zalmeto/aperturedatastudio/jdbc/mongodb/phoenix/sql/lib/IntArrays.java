package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

import org.hsqldb.lib.ArrayUtil;

public final class IntArrays {

    private IntArrays() {
    }

    /** Sets each element to its index: 0, 1, 2 ... */
    public static void fill(int[] array) {
        ArrayUtil.fillSequence(array);
    }

    /** A new array of the elements from start (inclusive) to end (exclusive). */
    public static int[] copyRange(int[] array, int start, int end) {
        return java.util.Arrays.copyOfRange(array, start, end);
    }
}
