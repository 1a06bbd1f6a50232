package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

public final class IntUtil {

    private IntUtil() {
    }

    /** Sets each element to its index: 0, 1, 2 ... */
    public static void fillIdentity(int[] array) {
        org.hsqldb.lib.ArrayUtil.fillSequence(array);
    }
}
