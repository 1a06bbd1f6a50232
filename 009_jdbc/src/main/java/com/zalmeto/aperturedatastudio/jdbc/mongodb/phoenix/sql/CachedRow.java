package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;

/**
 * A row held by a session's store, numbered by its position there.
 */
public class CachedRow extends Row {

    final PersistHandle store;

    public CachedRow(TableSchema table, Object[] data, long position, PersistHandle store) {
        super(table, data);
        this.store = store;
        setRowNumber(position);
    }

    public PersistHandle getStore() {
        return store;
    }
}
