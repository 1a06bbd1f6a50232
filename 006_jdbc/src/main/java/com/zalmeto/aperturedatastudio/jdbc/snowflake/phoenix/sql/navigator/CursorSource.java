package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Row;

import java.util.Collections;
import java.util.List;

/**
 * A cursor over the rows of a table's store in the order of one of its indexes (HSQLDB's
 * RowIterator of an index).
 */
public class CursorSource {

    private List<Row> rows;
    private int next;

    public CursorSource(List<Row> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    /** Moves to the next row and returns it, null after the last. */
    public Row fetchRecord() {
        return hasNext() ? rows.get(next++) : null;
    }

    public Row nextRow() {
        return fetchRecord();
    }

    /** The cursor is done: it returns no more rows. */
    public void release() {
        rows = Collections.emptyList();
        next = 0;
    }
}
