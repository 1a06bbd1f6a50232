package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A connection of a store's pool with the store's statements, prepared on first use by their
 * index and kept until the connection is renewed.
 */
public class PooledConnection {

    private final StorageConfig config;
    private final String[] sql;
    private final PreparedStatement[] statements;
    private Connection connection;

    PooledConnection(StorageConfig config, String[] sql) throws SQLException {
        this.config = config;
        this.sql = sql;
        this.statements = new PreparedStatement[sql.length];
        this.connection = DriverManager.getConnection(config.getUrl(), config.getConnectionProperties());
        this.connection.setAutoCommit(true);
    }

    /** The statement of the index, prepared on this connection. */
    public PreparedStatement getStatement(int index) throws SQLException {
        if (statements[index] == null) {
            statements[index] = connection.prepareStatement(sql[index]);
        }
        return statements[index];
    }

    /** The caller is done with the statement: its parameters are cleared for the next use. */
    public void releaseStatement(int index) {
        PreparedStatement s = statements[index];
        if (s != null) {
            try {
                s.clearParameters();
            } catch (SQLException e) {
                statements[index] = null;
            }
        }
    }

    /**
     * Replaces the connection with a new one, after a failure that may have broken it; a failure
     * to connect again is an SqlException.
     */
    public void reconnect() {
        close();
        try {
            connection = DriverManager.getConnection(config.getUrl(), config.getConnectionProperties());
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw SqlErrors.createFromCause(458, e);
        }
    }

    boolean isValid() {
        try {
            return connection != null && connection.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    void close() {
        for (int i = 0; i < statements.length; i++) {
            if (statements[i] != null) {
                try {
                    statements[i].close();
                } catch (SQLException e) {
                    // the connection is going away
                }
                statements[i] = null;
            }
        }
        try {
            connection.close();
        } catch (SQLException e) {
            // the connection is going away
        }
    }
}
