package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * Tells whether a name must be written in double quotes in the catalog's SQL: when it is not a
 * regular identifier (a letter, then letters, digits or underscores), when it is a keyword, or
 * when it has lower-case letters that an unquoted name would lose.
 */
public final class IdentifierQuoter {

    private IdentifierQuoter() {
    }

    public static boolean needsQuoting(String name, Catalog catalog) {
        if (name == null || name.isEmpty() || !Character.isLetter(name.charAt(0))) {
            return true;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_') {
                return true;
            }
            if (Character.isLowerCase(c)) {
                return true;
            }
        }
        return StatementParser.isReservedWord(name);
    }
}
