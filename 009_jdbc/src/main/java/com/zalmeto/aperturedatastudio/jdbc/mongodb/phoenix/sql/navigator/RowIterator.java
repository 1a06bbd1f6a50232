package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.Row;

/**
 * Iterates the rows of an index in key order.
 */
public interface RowIterator {

    /** The next row, or null after the last. */
    Row getNextRow();

    void release();
}
