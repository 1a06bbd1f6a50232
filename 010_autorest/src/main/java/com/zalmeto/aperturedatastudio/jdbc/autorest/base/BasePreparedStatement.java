package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * A prepared statement of a connection.
 */
public abstract class BasePreparedStatement extends BaseStatement implements java.sql.PreparedStatement
{
}
