package com.zalmeto.aperturedatastudio.jdbc.hive.base;

/** The JDBC escape functions ({fn ...}) by code. Only the string functions are numbered here. */
public final class EscapeFunctions {
    public static final String[] names = new String[69];

    static {
        names[2] = "ASCII";
        names[11] = "CONCAT";
        names[32] = "INSERT";
        names[33] = "LCASE";
        names[34] = "LEFT";
        names[35] = "LENGTH";
        names[36] = "LOCATE";
        names[39] = "LOCATE_2";
        names[52] = "LTRIM";
        names[53] = "REPEAT";
        names[54] = "REPLACE";
        names[56] = "RIGHT";
        names[60] = "RTRIM";
        names[61] = "SPACE";
        names[63] = "SUBSTRING";
        names[68] = "UCASE";
    }

    private EscapeFunctions() {
    }
}
