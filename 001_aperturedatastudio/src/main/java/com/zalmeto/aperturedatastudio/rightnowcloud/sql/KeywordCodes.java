package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import java.util.HashSet;
import java.util.Locale;

/**
 * The reserved words of the engine's SQL: an identifier spelled like one of
 * them must be quoted or renamed.
 */
public class KeywordCodes {

    private static final HashSet<String> keywords = new HashSet<String>();

    static {
        for(String word : new String[] {
                "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AVG", "BETWEEN", "BIT_LENGTH", "BOTH",
                "BY", "CALL", "CASE", "CAST", "CHAR_LENGTH", "CHARACTER_LENGTH", "CHECK",
                "COALESCE", "COLUMN", "CONSTRAINT", "CONVERT", "COUNT", "CREATE", "CROSS",
                "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER", "DEFAULT",
                "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "END", "ESCAPE", "EVERY", "EXCEPT",
                "EXISTS", "EXTRACT", "FALSE", "FOR", "FOREIGN", "FROM", "FULL", "GRANT", "GROUP",
                "HAVING", "IN", "INNER", "INSERT", "INTERSECT", "INTO", "IS", "JOIN", "LEADING",
                "LEFT", "LIKE", "LIMIT", "LOWER", "MAX", "MIN", "NATURAL", "NOT", "NULL", "NULLIF",
                "OCTET_LENGTH", "OF", "ON", "OR", "ORDER", "OUTER", "POSITION", "PRIMARY",
                "REFERENCES", "REVOKE", "RIGHT", "ROLLBACK", "SELECT", "SET", "SOME", "SUBSTRING",
                "SUM", "TABLE", "THEN", "TO", "TOP", "TRAILING", "TRIM", "TRUE", "UNION", "UNIQUE",
                "UNKNOWN", "UPDATE", "UPPER", "USER", "USING", "VALUES", "VIEW", "WHEN", "WHERE",
                "WITH"})
            keywords.add(word);
    }

    /** Tests the word, case ignored. */
    public static boolean isKeyword(String word) {
        return word != null && keywords.contains(word.toUpperCase(Locale.ROOT));
    }
}
