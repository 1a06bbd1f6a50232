package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type;

/**
 * Formatting names of integer columns; the same interned strings as the matching
 * BaseColumnType formats, so callers compare them with ==.
 */
public final class Formatting {

    public static final String TYPED_LITERAL = BaseColumnType.TYPED_LITERAL_FORMAT;
    public static final String NULL_LITERAL = BaseColumnType.NULL_LITERAL_FORMAT;
    public static final String EMPTY_NULL = BaseColumnType.EMPTY_NULL_FORMAT;

    private Formatting() {
    }
}
