package com.zalmeto.aperturedatastudio.jdbcx.autorest.base;

/**
 * Adapts a connection for a row set.
 */
public abstract class JdbcConnectionAdapter
{
}
