package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * A result set of a statement.
 */
public abstract class BaseResultSet implements java.sql.ResultSet
{
}
