package com.zalmeto.aperturedatastudio.jdbcx.autorest.base;

/**
 * A callable statement of a connection handle.
 */
public abstract class CallableStatementWrapper implements java.sql.CallableStatement
{
}
