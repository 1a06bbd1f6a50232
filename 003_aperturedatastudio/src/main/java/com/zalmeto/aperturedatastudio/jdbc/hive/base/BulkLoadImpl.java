package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;

/** The bulk load object of a connection: rows are loaded through its statements. */
public class BulkLoadImpl implements DDBulkLoad {
    protected final BaseConnection connection;

    public BulkLoadImpl(BaseConnection connection) {
        this.connection = connection;
    }

    public BaseConnection getConnection() {
        return connection;
    }
}
