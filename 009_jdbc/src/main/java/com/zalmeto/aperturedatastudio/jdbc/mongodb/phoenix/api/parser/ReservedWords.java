package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.parser;

import org.hsqldb.Tokens;

/**
 * The reserved words of the SQL engine, which derives from HSQLDB 2.x and keeps its keyword table.
 */
public class ReservedWords {

    public static boolean isReserved(String word) {
        return word != null && Tokens.isKeyword(word.toUpperCase(java.util.Locale.ROOT));
    }
}
