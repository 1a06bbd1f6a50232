package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The pool of connections of a store that keeps the driver's files in a database: connections are
 * taken for an operation and given back after it; up to PoolSize idle ones are kept.
 */
public class ReadContext {

    private final StorageConfig config;
    private final String[] statements;
    private final Logger logger;
    private final Deque<PooledConnection> idle = new ArrayDeque<PooledConnection>();

    public ReadContext(StorageConfig config, String[] statements, Logger logger) {
        this.config = config;
        this.statements = statements;
        this.logger = logger;
    }

    /** An idle connection that still works, or a new one. */
    public PooledConnection getConnection() {
        synchronized (idle) {
            while (!idle.isEmpty()) {
                PooledConnection c = idle.pop();
                if (c.isValid()) {
                    return c;
                }
                c.close();
            }
        }
        try {
            return new PooledConnection(config, statements);
        } catch (SQLException e) {
            throw SqlErrors.createFromCause(458, e);
        }
    }

    /** Takes the connection back; beyond the pool size it is closed. */
    public void releaseConnection(PooledConnection connection) {
        if (connection == null) {
            return;
        }
        synchronized (idle) {
            if (idle.size() < config.getPoolSize()) {
                idle.push(connection);
                return;
            }
        }
        connection.close();
    }

    public int getRetryCount() {
        return config.getRetryCount();
    }

    /** Closes the result set, if any, logging a failure instead of throwing it. */
    public static void closeQuietly(ResultSet rs) {
        if (rs == null) {
            return;
        }
        try {
            rs.close();
        } catch (SQLException e) {
            Logger.getLogger(ReadContext.class.getName()).log(Level.FINE, "closing a result set", e);
        }
    }
}
