package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;

import java.sql.SQLException;

/**
 * A response handler as the column readers see it: the connection it serves, and the recovery
 * from a malformed reply (the rest of the reply is drained, so the next call starts at a message
 * boundary) before they report error 7001.
 */
public abstract class ServerProtocol {
    public HiveConnection hiveConnection;

    protected abstract void readWithTimeout() throws SQLException;

    public void abort() throws SQLException {
        readWithTimeout();
    }

    public void cleanup() throws SQLException {
        readWithTimeout();
    }
}
