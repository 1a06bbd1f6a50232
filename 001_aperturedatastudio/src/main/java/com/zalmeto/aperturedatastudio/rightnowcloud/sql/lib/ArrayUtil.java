package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import java.util.Arrays;

/**
 * Int array helpers.
 */
public class ArrayUtil {

    /** The elements from index from up to, not including, index to. */
    public static int[] copyRange(int[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }

    /** Sorts the array in ascending order. */
    public static void sort(int[] array) {
        Arrays.sort(array);
    }
}
