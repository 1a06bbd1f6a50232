package com.zalmeto.aperturedatastudio.jdbcx.mongodb.base;

import java.sql.DatabaseMetaData;

/** The metadata wrapper the plain factory makes (no finalizer). */
public class DatabaseMetaDataWrapper extends BaseDatabaseMetaDataWrapper {

    public DatabaseMetaDataWrapper(DatabaseMetaData meta, BaseConnectionWrapper connection) {
        super(meta, connection);
    }
}
