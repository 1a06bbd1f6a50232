package com.zalmeto.aperturedatastudio.jdbcx.postgresql.base;

import java.sql.DatabaseMetaData;

/**
 * The plain metadata wrapper.
 */
public class MetaDataWrapperImpl implements MetaDataWrapper {

  protected DatabaseMetaData metaData;
  protected BaseConnectionWrapper connWrap;

  public MetaDataWrapperImpl() {
  }

  public MetaDataWrapperImpl(DatabaseMetaData metaData, BaseConnectionWrapper connWrap) {
    init(metaData, connWrap);
  }

  @Override
  public void init(DatabaseMetaData metaData, BaseConnectionWrapper connWrap) {
    this.metaData = metaData;
    this.connWrap = connWrap;
  }
}
