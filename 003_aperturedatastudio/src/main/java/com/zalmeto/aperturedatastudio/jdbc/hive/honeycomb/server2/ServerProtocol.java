package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.server2;

import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.HiveConnection;
import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.ResponseHandler;

import java.sql.SQLException;

/**
 * The TCLIService side of a response handler as the column readers see it: the connection it
 * serves, and the recovery from a malformed reply (the rest of the reply is drained, so the next
 * call starts at a message boundary) before they report error 7001.
 */
public abstract class ServerProtocol extends ResponseHandler {
    public HiveConnection hiveConnection;

    public void abort() throws SQLException {
        readWithTimeout();
    }

    public void cleanup() throws SQLException {
        readWithTimeout();
    }
}
