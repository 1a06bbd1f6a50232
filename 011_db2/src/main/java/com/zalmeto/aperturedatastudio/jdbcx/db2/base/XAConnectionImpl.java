package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;

import java.sql.SQLException;

/** A pooled connection that takes part in distributed (XA) transactions of its data source. */
public class XAConnectionImpl extends BasePooledConnection {
  public DataSourceImpl dataSource;

  /** Made by name for the reflective creator; initXAConnection sets it up. */
  public XAConnectionImpl() {
  }

  public XAConnectionImpl(DataSourceImpl dataSource, BaseConnection connection) throws SQLException {
    initXAConnection(dataSource, connection);
  }

  public void initXAConnection(DataSourceImpl dataSource, BaseConnection connection) throws SQLException {
    initPooledConnection(connection);
    this.dataSource = dataSource;
  }
}
