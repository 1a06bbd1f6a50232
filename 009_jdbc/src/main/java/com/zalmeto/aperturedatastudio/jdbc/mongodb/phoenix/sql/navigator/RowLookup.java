package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.Row;

/**
 * The rows that an index lookup or a table read found.
 */
public interface RowLookup {

    boolean hasNext();

    Row nextRow();
}
