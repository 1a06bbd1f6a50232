package com.zalmeto.aperturedatastudio.jdbc.redshift.base;

import com.zalmeto.aperturedatastudio.jdbc.extensions.DDBulkLoad;

import java.sql.Connection;

/**
 * The bulk load object of a connection. Rows are loaded through the connection's prepared
 * statement batches, which send an INSERT batch to S3 and COPY it when the S3 properties are set.
 */
public class BaseBulkLoad implements DDBulkLoad
{
    private final Connection connection;

    public BaseBulkLoad(Connection connection)
    {
        this.connection = connection;
    }

    public Connection getConnection()
    {
        return connection;
    }
}
