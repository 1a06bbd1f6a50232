package com.zalmeto.aperturedatastudio.jdbc.oracle.base;

import com.ddtek.portal.api.CachedConnectionAPI;
import com.ddtek.portal.api.SchemaHandlerAPI;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;

/**
 * What the portal handlers ask of a driver, and the one connection the portal keeps open between
 * requests.
 */
public abstract class BaseDriver implements Driver {
    private final String rootName;
    private final String testQuery;
    private final CachedConnectionAPI cache = new CachedConnectionAPI() {
        private Connection connection;
        private String connectionString;

        @Override
        public synchronized Connection getOrResetCachedConnection(String s) {
            if (connection != null && s != null && s.equals(connectionString))
                return connection;
            closeCachedConnection();
            return null;
        }

        @Override
        public synchronized void setCachedConnection(Connection c, String s) {
            connection = c;
            connectionString = s;
        }

        @Override
        public synchronized void closeCachedConnection() {
            try {
                if (connection != null)
                    connection.close();
            } catch (SQLException e) {
                // the connection is dropped either way
            }
            connection = null;
            connectionString = null;
        }
    };

    protected BaseDriver(String rootName, String testQuery) {
        this.rootName = rootName;
        this.testQuery = testQuery;
    }

    public CachedConnectionAPI getCachedConnection() {
        return cache;
    }

    public String getDriverRootName() {
        return rootName;
    }

    /** Only drivers over the phoenix API layer have schema handlers; this one is not. */
    public boolean isPhoenixDriver() {
        return false;
    }

    public SchemaHandlerAPI newSchemaHandler() {
        throw new UnsupportedOperationException("schema handlers belong to phoenix drivers");
    }

    /** The query the UI runs to test a connection when none is given. */
    public String getUITestConnectQuery() {
        return testQuery;
    }
}
