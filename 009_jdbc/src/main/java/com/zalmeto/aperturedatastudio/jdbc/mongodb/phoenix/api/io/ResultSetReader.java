package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;

/**
 * ResultSetReader used to return data from SQL queries.
 */

public interface ResultSetReader {
    String REVISION = "$Revision$";

    /**
     * The field count and the per-field descriptors describe columns. They do not depend on the
     * row position that read() advances.
     */
    int getFieldCount();

    int getSqlType(int index);

    int getNativeType(int index);

    int getPrecision(int index);

    int getScale(int index);

    int getSize(int index);

    String getName(int index);

    /**
     * Position the next row within the reader (if any).
     *
     * @return true if there is a next row, otherwise false
     */
    boolean read() throws SqlException;

    /**
     * Retrieve the data corresponding to an indexed descriptor.
     *
     * @param index base 0
     * @return the data.
     */
    Object getData(int index) throws SqlException;

    void close() throws SqlException;

    /**
     * Returns the row count of the reader.
     * @return the number of rows
     */
    int getRowCount();
}
