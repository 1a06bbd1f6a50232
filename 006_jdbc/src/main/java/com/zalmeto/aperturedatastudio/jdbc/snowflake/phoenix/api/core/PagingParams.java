package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

/**
 * How a service hands out the rows of a result: all at once (NONE), by page number (PAGE), by
 * row offset (OFFSET) or by a continuation token the previous page returned (TOKEN).
 */
public enum PagingParams {
    NONE, PAGE, OFFSET, TOKEN;

    /** The mode named by the text, ignoring case; null, blank or unknown text gives NONE. */
    public static PagingParams fromText(String text) {
        if (text != null) {
            String t = text.trim().toUpperCase();
            for (PagingParams p : values()) {
                if (p.name().equals(t)) {
                    return p;
                }
            }
        }
        return NONE;
    }
}
