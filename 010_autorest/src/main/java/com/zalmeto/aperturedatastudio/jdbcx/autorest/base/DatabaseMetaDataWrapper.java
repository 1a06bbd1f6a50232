package com.zalmeto.aperturedatastudio.jdbcx.autorest.base;

/**
 * Database metadata of a connection handle.
 */
public abstract class DatabaseMetaDataWrapper implements java.sql.DatabaseMetaData
{
}
