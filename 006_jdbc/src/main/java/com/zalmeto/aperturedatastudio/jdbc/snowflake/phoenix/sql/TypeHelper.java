package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * The type context a session's statement compiler works in: the database whose types and
 * collations apply.
 */
public class TypeHelper {

    final Database database;

    public TypeHelper(Database database) {
        this.database = database;
    }
}
