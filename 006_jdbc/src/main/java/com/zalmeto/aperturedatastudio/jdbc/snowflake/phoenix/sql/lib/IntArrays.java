package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

/** int array helpers of the SQL layer. */
public final class IntArrays {
    private IntArrays() {
    }

    /** Sets each element to its own index: 0, 1, 2... */
    public static void initIndexes(int[] array) {
        for (int i = 0; i < array.length; i++)
            array[i] = i;
    }
}
