/*
 * Snowflake-specific JDBC connection built on the Phoenix connection base. It reads the catalog
 * from the DATABASENAME connection property and looks up type names in the type table shared
 * through SnowflakeFactory. It builds SnowflakeImplDatabaseMetaData for metadata calls and reports
 * read-committed isolation with no local transactions.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.adapter.SnowflakeFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.zephyr.ZephyrType;

import java.sql.Connection;
import java.sql.SQLException;

public class SnowflakeImplConnection extends PhoenixConnection {
    public SnowflakeImplConnection() {
        super();
        // Default transaction isolation is TRANSACTION_READ_COMMITTED
        setDefaultTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    }

    @Override
    protected String getCatalog() throws SQLException {
        return connectionProps.get("DATABASENAME");
    }
    
    @Override
    public String getProductName() {
        return "Snowflake";
    }
    
    @Override
    public String getTypeName(int type) {
        // The cast expects every entry of TYPE_FACTORY to be a ZephyrType; any other entry type
        // throws ClassCastException here.
        return ((ZephyrType)SnowflakeFactory.TYPE_FACTORY.findById(type)).getTypeName();
    }
    
    @Override
    protected BaseDatabaseMetaData createMetaData() throws SQLException
    {
        return new SnowflakeImplDatabaseMetaData(this);
    }

    @Override
    protected boolean supportsLocalTransactions() {
        return false;
    }
    
    @Override
    protected int getTransactionIsolation() throws SQLException {
        // Always read committed, whatever was set later, matching the constructor default.
        return Connection.TRANSACTION_READ_COMMITTED;
    }
}
