package com.zalmeto.aperturedatastudio.jdbcx.postgresql.base;

import java.sql.DatabaseMetaData;

/**
 * Metadata seen through a logical connection.
 */
public interface MetaDataWrapper {

  void init(DatabaseMetaData metaData, BaseConnectionWrapper connWrap);
}
