package com.zalmeto.aperturedatastudio.jdbcx.mongodb.base;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A pooled connection for XA transaction managers, made by a connection source. The data source
 * has no two-phase commit, so there is no XAResource.
 */
public class BaseXAConnection extends BasePooledConnection implements XAConnection {
    protected ConnectionSource source;

    public BaseXAConnection() {
    }

    public BaseXAConnection(ConnectionSource source, BaseConnection connection) {
        init(source, connection);
    }

    public void init(ConnectionSource source, BaseConnection connection) {
        this.source = source;
        init(connection);
    }

    @Override
    public XAResource getXAResource() throws SQLException {
        throw new SQLFeatureNotSupportedException("XA transactions");
    }
}
