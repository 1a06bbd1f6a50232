package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

/**
 * The driver-specific side of a connection, loaded by DriverNames as &lt;Driver&gt;ImplConnection.
 * State 1 marks it closed or no longer usable.
 */
public abstract class ConnectionImpl {

    public int state;

    /** Whether streams over large values of this connection are buffered. */
    public abstract boolean isBuffered();
}
