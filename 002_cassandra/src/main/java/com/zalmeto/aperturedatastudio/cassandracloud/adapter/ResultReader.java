package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

import com.zalmeto.aperturedatastudio.cassandracloud.sql.DriverException;

/**
 * Rows of a query, with one child reader per child query.
 */
public interface ResultReader {
    boolean next() throws DriverException;

    void close() throws DriverException;

    int getChildCount();

    ResultReader getChild(int index) throws DriverException;
}
