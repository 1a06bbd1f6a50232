package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixException;

/**
 * Class representing a cursor of record data from a Phoenix server.
 */
public interface RowCursor extends DataRecord {

    /**
     * A RowCursor is itself a DataRecord, so the fields, nested cursors and references of the
     * current row are read through the inherited methods. This tag's distinct name keeps
     * DataRecord.revisionTag from being hidden.
     */
    static String cursorRevisionTag = "$Revision$";

    /**
     * Method to move the current position of the RowCursor object forward by one
     * row.
     *
     */
    public boolean read() throws PhoenixException;

    /**
     * Method to close resources used by the current RowCursor object.
     *
     */
    public void close() throws PhoenixException;

    /**
     * Method to query if the current RowCursor object has been closed.
     *
     */
    public boolean isClosed();

    /**
     * Method to return true if the row that the RowCursor object is pointing to
     * has been marked for deletion.
     *
     */
    public boolean isRowDeleted() throws PhoenixException;

    /**
     * Method to return the last modified time of the
     * row indexed by the current cursor.
     *
     */
    public long getLastModifiedTime() throws PhoenixException;

}
