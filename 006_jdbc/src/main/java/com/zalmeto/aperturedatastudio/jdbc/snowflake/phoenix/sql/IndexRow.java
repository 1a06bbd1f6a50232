package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistHandle;

/**
 * A row read for an index being built: its values, its id in the order read, and the store it
 * goes to.
 */
public class IndexRow extends Row {

    public final PersistHandle store;

    public IndexRow(Object table, Object[] values, long rowId, PersistHandle store) {
        super(table, values);
        setRowId(rowId);
        this.store = store;
    }
}
