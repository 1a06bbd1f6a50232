package com.zalmeto.aperturedatastudio.jdbcx.autorest.base;

/**
 * A row set over a connection.
 */
public abstract class JdbcResultSetBase implements javax.sql.RowSet
{
}
