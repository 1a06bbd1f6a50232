package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.parser;

import org.hsqldb.Tokens;

/**
 * The reserved words of the SQL layer, which is derived from HSQLDB: a name that is one of them
 * must be changed before it can be used unquoted.
 */
public final class SqlKeywords {

    private SqlKeywords() {
    }

    /** Whether name, as spelled (the words are upper case), is a reserved word. */
    public static boolean isKeyword(String name) {
        return Tokens.isKeyword(name);
    }
}
