package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Row;

/**
 * A cursor over the rows of a table (HSQLDB's RowIterator): it starts before the first row; next
 * moves on, and the current row is read as values or as a row record.
 */
public interface Cursor {

    boolean next();

    boolean hasNext();

    boolean isBeforeFirst();

    /** Moves to the next row and returns it, null after the last. */
    Row fetchRecord();

    /** Moves to the next row and returns its values, null after the last. */
    Object[] fetchValues();

    /** Reads only the picked columns of the following rows; false when the cursor cannot. */
    boolean fetchColumns(boolean[] picked);

    Row getRecord();

    Object[] getValues();

    Object valueAt(int index);

    void setValues(Object[] values);

    /** The id of the current row: the table's id in the high, the row's in the low 32 bits. */
    long getRowId();

    /** The key of the current row in the table's primary index. */
    Object getRowKey();

    int getResultType();

    /** Returns every row, also those that fail the table's conditions. */
    void disableChecks();

    /** Moves before the first row again. */
    void reset();

    void close();

    /** Frees what the cursor holds; it is not used afterwards. */
    void release();
}
