package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import java.sql.DatabaseMetaData;

/** The metadata wrapper the wrapper creator makes. */
public class DatabaseMetaDataWrapperImpl extends DatabaseMetaDataWrapper {
  public DatabaseMetaDataWrapperImpl(DatabaseMetaData metaData, BaseConnectionWrapper connectionWrapper) {
    super(metaData, connectionWrapper);
  }
}
