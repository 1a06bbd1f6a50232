package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

/**
 * The connection settings the SQL analysis reads.
 */
public class BaseConnection {

    /** 1: names given unquoted are folded to upper case, as the server stores them. */
    public int quoteMode;
}
