package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

public final class StringUtil {

    private StringUtil() {
    }

    /** Whether s is null or has no characters other than blanks. */
    public static boolean isEmpty(String s) {
        return org.hsqldb.lib.StringUtil.isEmpty(s);
    }
}
