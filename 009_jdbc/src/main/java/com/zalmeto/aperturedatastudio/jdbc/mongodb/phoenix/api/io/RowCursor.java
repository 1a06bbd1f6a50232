/*
 * Combines RowSet and DataReader into one cursor over a row set, declaring reading, closing and
 * per-row state checks that fail with PhoenixException.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;

/**
 * A reader on a rowset of data values
 *
 */
public interface RowCursor extends RowSet, DataReader {
    String REVISION2 = "$Revision$";

    boolean read() throws PhoenixException;

    void close() throws PhoenixException;

    boolean isClosed();

    boolean isRowDeleted() throws PhoenixException;

    long getLastModifiedTime() throws PhoenixException;
}
