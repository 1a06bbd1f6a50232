package com.zalmeto.aperturedatastudio.jdbcx.autorest.base;

/**
 * A pooled physical connection.
 */
public abstract class BasePooledConnection implements javax.sql.PooledConnection
{
}
