package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import java.sql.DatabaseMetaData;

/** The database metadata of a connection handle. */
public class DatabaseMetaDataWrapper {
  public DatabaseMetaData metaData;
  public BaseConnectionWrapper connectionWrapper;

  /** Made by name for the reflective creators; initMetaDataWrapper or init sets it up. */
  public DatabaseMetaDataWrapper() {
  }

  public DatabaseMetaDataWrapper(DatabaseMetaData metaData, BaseConnectionWrapper connectionWrapper) {
    initMetaDataWrapper(metaData, connectionWrapper);
  }

  public void initMetaDataWrapper(DatabaseMetaData metaData, BaseConnectionWrapper connectionWrapper) {
    this.metaData = metaData;
    this.connectionWrapper = connectionWrapper;
  }

  public void init(DatabaseMetaData metaData, BaseConnectionWrapper connectionWrapper) {
    initMetaDataWrapper(metaData, connectionWrapper);
  }
}
