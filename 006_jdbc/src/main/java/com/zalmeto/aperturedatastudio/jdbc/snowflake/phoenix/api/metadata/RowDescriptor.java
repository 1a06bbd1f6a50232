package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

/**
 * Describes a row by column ordinal: for each ordinal, the column of another table (a view's base
 * column) that it stands for, or null.
 */
public class RowDescriptor {

    private final ColumnPair[] pairs;

    public RowDescriptor(ColumnPair[] pairs) {
        this.pairs = pairs;
    }

    /** The pair for the ordinal, or null when the ordinal is out of range or has none. */
    public ColumnPair getColumnPair(int ordinal) {
        return (ordinal >= 0 && ordinal < pairs.length) ? pairs[ordinal] : null;
    }
}
