package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Array helpers of the engine (HSQLDB's ArrayUtil).
 */
public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static void fill(int[] array, int value) {
        Arrays.fill(array, value);
    }

    /** The elements from (inclusive) to to (exclusive) as a new array. */
    public static int[] copyRange(int[] source, int from, int to) {
        return Arrays.copyOfRange(source, from, to);
    }

    /**
     * A copy of the array, of the same element type, with one element inserted at the position
     * (adjust 1) or the element at the position removed (adjust -1).
     */
    public static Object[] splice(Object[] source, Object element, int position, int adjust) {
        int length = source.length + adjust;
        Object[] result = (Object[]) Array.newInstance(source.getClass().getComponentType(), length);
        if (adjust > 0) {
            System.arraycopy(source, 0, result, 0, position);
            result[position] = element;
            System.arraycopy(source, position, result, position + 1, source.length - position);
        } else {
            System.arraycopy(source, 0, result, 0, position);
            System.arraycopy(source, position + 1, result, position, source.length - position - 1);
        }
        return result;
    }
}
