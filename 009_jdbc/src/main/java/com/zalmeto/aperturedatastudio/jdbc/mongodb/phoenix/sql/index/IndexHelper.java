package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index;

/**
 * The index over all the columns of a table, by which a given row is looked up.
 */
public interface IndexHelper extends RowIndex {
}
