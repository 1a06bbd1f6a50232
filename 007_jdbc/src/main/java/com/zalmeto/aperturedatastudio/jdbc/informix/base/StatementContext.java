package com.zalmeto.aperturedatastudio.jdbc.informix.base;

/**
 * What a result built for a statement needs: its connection and the exceptions to report with.
 */
public class StatementContext {
    public final BaseConnection connection;
    public final BaseExceptions exceptions;

    public StatementContext(BaseConnection connection, BaseExceptions exceptions) {
        this.connection = connection;
        this.exceptions = exceptions;
    }
}
