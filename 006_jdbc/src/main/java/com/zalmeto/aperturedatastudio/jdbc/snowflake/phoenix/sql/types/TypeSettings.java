package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types;

/**
 * The character set of a character type (HSQLDB's Charset): SQL_TEXT, the one a database starts
 * with, unless a type names another.
 */
public final class TypeSettings {

    public static final TypeSettings SQL_TEXT = new TypeSettings("SQL_TEXT");

    public final String name;

    public TypeSettings(String name) {
        this.name = name;
    }
}
