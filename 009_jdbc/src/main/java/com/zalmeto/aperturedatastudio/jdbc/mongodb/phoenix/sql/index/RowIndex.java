package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index;

/**
 * The index a table's rows are found and walked by.
 */
public interface RowIndex extends Index {
}
