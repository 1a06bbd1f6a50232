/*
 * Plain holder pairing a token type code with its text.
 */
package com.zalmeto.aperturedatastudio.jdbc.db2.base;

/**
 * Type, value pair.
 *
 */
public class Token {
    static private String buildName = "$Revision$";

    public int type;
    public String value;
}
