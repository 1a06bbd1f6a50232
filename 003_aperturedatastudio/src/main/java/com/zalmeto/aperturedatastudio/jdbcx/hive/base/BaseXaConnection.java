package com.zalmeto.aperturedatastudio.jdbcx.hive.base;

import java.sql.SQLException;

/**
 * The physical connection under an XA connection, as XaResourceWrapper switches it around a
 * branch: auto-commit, and a local transaction opened by the resource manager.
 */
public interface BaseXaConnection {

    void setAutoCommit(boolean autoCommit) throws SQLException;

    void beginLocalTransaction() throws SQLException;

    void endLocalTransaction() throws SQLException;
}
