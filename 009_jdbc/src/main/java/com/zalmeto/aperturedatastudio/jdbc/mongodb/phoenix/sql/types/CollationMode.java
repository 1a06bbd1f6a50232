package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types;

/**
 * How a collation treats its strings beyond the order of its base collation.
 */
public enum CollationMode {
    /** As the base collation does. */
    DEFAULT
}
