package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Connections to the stream store's JDBC database, each with the same numbered statements.
 */
public class ConnectionPool {

    public final int maxRetries = ConnectionConfig.MAX_RETRIES;

    private final ConnectionConfig config;
    private final String[] sql;
    private final Logger logger;
    private final ArrayDeque<PooledConnection> idle = new ArrayDeque<PooledConnection>();

    public ConnectionPool(ConnectionConfig config, String[] sql, Logger logger) {
        this.config = config;
        this.sql = sql;
        this.logger = logger;
    }

    /** An idle connection, or a new one when none is idle. */
    public PooledConnection acquire() throws SchemaException {
        synchronized (idle) {
            if (!idle.isEmpty())
                return idle.pop();
        }
        if (logger != null)
            logger.log(Level.FINER, "new stream store connection");
        return new PooledConnection(config.url, sql);
    }

    /**
     * Returns a connection to the pool, back in auto-commit mode; one that can't be reset is
     * dropped and the error reported.
     */
    public void release(PooledConnection connection) throws SchemaException {
        if (connection == null)
            return;
        try {
            if (!connection.getConnection().getAutoCommit()) {
                connection.getConnection().rollback();
                connection.getConnection().setAutoCommit(true);
            }
        } catch (SQLException e) {
            connection.close();
            throw ErrorFactory.fromSqlException(e);
        }
        synchronized (idle) {
            idle.push(connection);
        }
    }

    /** Closes a result set, if any, ignoring errors. */
    public static void close(ResultSet resultSet) {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                // nothing more can be done
            }
        }
    }
}
