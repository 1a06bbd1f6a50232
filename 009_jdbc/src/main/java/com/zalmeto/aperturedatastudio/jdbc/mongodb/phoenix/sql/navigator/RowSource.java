package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.Row;

/**
 * The rows a data change statement applies (HSQLDB's RowSetNavigatorDataChange): for each a stored
 * row and, for an update, its new values.
 */
public interface RowSource {

    int getSize();

    void reset();

    boolean next();

    Row getCurrentRow();

    /** The new values of the current row. */
    Object[] getRowData();
}
