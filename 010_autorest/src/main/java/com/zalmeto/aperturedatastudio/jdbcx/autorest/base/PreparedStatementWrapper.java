package com.zalmeto.aperturedatastudio.jdbcx.autorest.base;

/**
 * A prepared statement of a connection handle.
 */
public abstract class PreparedStatementWrapper implements java.sql.PreparedStatement
{
}
