package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

/**
 * A set of engine objects, such as column names (HSQLDB's HashSet).
 */
public class HashSet extends java.util.HashSet<Object> {

    private static final long serialVersionUID = 1L;
}
