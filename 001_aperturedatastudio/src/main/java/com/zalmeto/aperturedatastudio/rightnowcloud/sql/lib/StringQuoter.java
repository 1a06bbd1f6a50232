package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

/**
 * Quotes SQL identifiers and literals.
 */
public class StringQuoter {

    /**
     * The text between two quote characters; with doubleQuotes set, a quote character inside
     * is doubled, e.g. a"b gives "a""b".
     */
    public static String quote(String text, char quote, boolean doubleQuotes) {
        StringBuilder sb = new StringBuilder(text.length() + 2).append(quote);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == quote && doubleQuotes)
                sb.append(c);
            sb.append(c);
        }
        return sb.append(quote).toString();
    }
}
