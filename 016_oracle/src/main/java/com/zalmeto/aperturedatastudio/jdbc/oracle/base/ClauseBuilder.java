package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import java.util.Locale;

/**
 * The ON condition of a join, built from its tokens, with the joined table as alias.
 */
public class ClauseBuilder {

    private final StringBuilder clause = new StringBuilder();
    private String alias;

    public void addPart(String part) {
        if (part != null) {
            clause.append(part);
        }
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String toString() {
        return alias == null ? clause.toString().trim() : alias + ": " + clause.toString().trim();
    }

    /**
     * Folds the unquoted parts of text to upper case, as the server does with names it is given
     * unquoted; the connection's quoteMode 1 asks for it. Quoted parts stay; null stays null.
     */
    public static String normalize(String text, BaseConnection connection) {
        if (text == null || connection.quoteMode != 1) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        char quote = 0;
        for (char c : text.toCharArray()) {
            boolean quoted = quote != 0;
            if (quote == 0 && (c == '"' || c == '\'')) {
                quote = c;
                quoted = true;
            } else if (c == quote) {
                quote = 0;
            }
            sb.append(quoted ? String.valueOf(c) : String.valueOf(c).toUpperCase(Locale.ROOT));
        }
        return sb.toString();
    }
}
