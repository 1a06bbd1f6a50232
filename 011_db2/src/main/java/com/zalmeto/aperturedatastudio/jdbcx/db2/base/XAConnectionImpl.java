package com.zalmeto.aperturedatastudio.jdbcx.db2.base;

import com.zalmeto.aperturedatastudio.jdbc.db2.base.BaseConnection;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A pooled connection of a data source, handed out as an XAConnection; the driver speaks no XA
 * protocol, so it has no XAResource.
 */
public class XAConnectionImpl extends BasePooledConnection implements XAConnection {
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

  @Override
  public XAResource getXAResource() throws SQLException {
    throw new SQLFeatureNotSupportedException("[DB2] The driver does not take part in XA transactions.", "0A000");
  }
}
