package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.util.ArrayList;

/**
 * A growable list of engine objects (HSQLDB's HsqlArrayList), such as a session's row actions or
 * the statements of a script.
 */
public class RowList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public RowList() {
    }

    /** The second argument, whether clear also shrinks the list, is kept for callers' clarity. */
    public RowList(int initialCapacity, boolean minimizeOnClear) {
        super(initialCapacity);
    }
}
