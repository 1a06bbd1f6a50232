package com.zalmeto.aperturedatastudio.jdbc.informix.base;

/**
 * The driver-independent side of a connection: its exceptions, and the context of results that belong
 * to no statement.
 */
public class BaseConnection {
    public final BaseExceptions exceptions;
    public final StatementContext connectionContext;

    public BaseConnection(BaseExceptions exceptions) {
        this.exceptions = exceptions;
        this.connectionContext = new StatementContext(this, exceptions);
    }
}
