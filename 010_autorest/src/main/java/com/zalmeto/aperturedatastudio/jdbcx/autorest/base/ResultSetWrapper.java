package com.zalmeto.aperturedatastudio.jdbcx.autorest.base;

/**
 * A result set of a connection handle.
 */
public abstract class ResultSetWrapper implements java.sql.ResultSet
{
}
