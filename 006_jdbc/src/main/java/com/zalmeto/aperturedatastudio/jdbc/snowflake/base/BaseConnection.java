package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Base of the driver's java.sql.Connection: the connection's error factory, the settings its
 * values read (long-data cache size, -1 when unset; the simple double format; the date-time
 * format pattern) and the physical connection that connect() opens. ConnectThread runs connect()
 * on its own thread when a login timeout applies.
 */
public abstract class BaseConnection implements Connection {

    public BaseExceptions exceptions;
    public boolean simpleDoubleFormat;
    public char[] dateTimeFormat;
    protected int longDataCacheSize = -1;
    /** The connection opened by connect(), null before. */
    public Connection physicalConnection;
    /** The phoenix connection (phoenix.jdbc.ClientConnection) behind this connection. */
    public Object clientConnection;

    public BaseExceptions getExceptions() {
        return exceptions;
    }

    public int getLongDataCacheSize() {
        return longDataCacheSize;
    }

    /** Opens the physical connection. */
    protected abstract void connect() throws SQLException;

    /** Gives up a connect() that did not finish within the login timeout. */
    protected abstract void cancelConnect();
}
