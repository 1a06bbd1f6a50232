package com.zalmeto.aperturedatastudio.jdbcx.autorest.base;

/**
 * A pooled connection's handle given to the application.
 */
public abstract class BaseConnectionWrapper implements java.sql.Connection
{
}
