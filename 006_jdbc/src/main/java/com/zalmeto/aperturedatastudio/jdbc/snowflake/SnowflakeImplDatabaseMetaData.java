/*
 * Database metadata for SnowflakeImplConnection that keeps all Phoenix behaviour except decimal
 * digits, reported as 0 for every type code.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PhoenixDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc.JdbcConnection;

import java.sql.SQLException;

public class SnowflakeImplDatabaseMetaData extends PhoenixDatabaseMetaData {
    public SnowflakeImplDatabaseMetaData(JdbcConnection connection) throws SQLException {
        super(connection);
    }

    @Override
    protected short getDecimalDigits(int type) throws SQLException {
        return 0;
    }
}
