package com.zalmeto.aperturedatastudio.jdbcx.postgresql.postcore;

import com.zalmeto.aperturedatastudio.jdbcx.postgresql.base.BaseDataSource;

/**
 * The DataSource of the PostgreSQL wire-protocol drivers.
 */
public abstract class PostCoreDataSource extends BaseDataSource {

  @Override
  protected String getUrlPrefix() {
    return "jdbc:zalmeto:postgresql:";
  }
}
