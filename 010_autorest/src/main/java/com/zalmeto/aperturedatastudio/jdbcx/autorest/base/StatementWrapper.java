package com.zalmeto.aperturedatastudio.jdbcx.autorest.base;

/**
 * A statement of a connection handle.
 */
public abstract class StatementWrapper implements java.sql.Statement
{
}
