package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.sql.DatabaseMetaData;

/**
 * The driver side's DatabaseMetaData answers, which BaseDatabaseMetaData serves to the caller
 * (ConnectionImpl.createDatabaseMetaData makes them).
 */
public abstract class DatabaseMetaDataImpl implements DatabaseMetaData {
}
