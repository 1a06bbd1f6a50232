package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.Row;

/**
 * A cursor over the rows of a table scan (HSQLDB's RangeIterator): next() moves to the next row
 * that passes the scan's filters.
 */
public interface RowCursor {

    Row fetchRecord();

    Object[] fetchRow();

    boolean hasNext();

    void clearState();

    boolean seekKey(boolean[] mask);

    void release();

    boolean isBeforeFirst();

    boolean next();

    Row getCurrentRecord();

    Object[] getCurrentRow();

    Object getValueAt(int columnIndex);

    void setRow(Object[] row);

    long getPosition();

    Object getRowId();

    void reset();

    int getCursorType();

    void markExhausted();

    /** The values of the current row. */
    default Object[] getRow() {
        return getCurrentRow();
    }

    /** The current row. */
    default Row current() {
        return getCurrentRecord();
    }
}
