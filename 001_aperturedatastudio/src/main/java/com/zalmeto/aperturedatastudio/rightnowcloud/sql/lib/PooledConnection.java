package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import com.zalmeto.aperturedatastudio.rightnowcloud.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.rightnowcloud.error.SchemaException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A connection of the pool with its statements, prepared by number on first use.
 */
public class PooledConnection {

    private final String url;
    private final String[] sql;
    private Connection connection;
    private PreparedStatement[] statements;

    PooledConnection(String url, String[] sql) throws SchemaException {
        this.url = url;
        this.sql = sql;
        reconnect();
    }

    public Connection getConnection() {
        return connection;
    }

    /** The prepared statement of the given number, its parameters cleared. */
    public PreparedStatement prepare(int op) throws SQLException {
        if (statements[op] == null)
            statements[op] = connection.prepareStatement(sql[op]);
        statements[op].clearParameters();
        return statements[op];
    }

    /** Drops the connection and its statements and opens a new one. */
    public void reconnect() throws SchemaException {
        close();
        try {
            connection = DriverManager.getConnection(url);
        } catch (SQLException e) {
            throw ErrorFactory.fromSqlException(e);
        }
        statements = new PreparedStatement[sql.length];
    }

    void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // the connection is dropped anyway
            }
            connection = null;
        }
    }
}
