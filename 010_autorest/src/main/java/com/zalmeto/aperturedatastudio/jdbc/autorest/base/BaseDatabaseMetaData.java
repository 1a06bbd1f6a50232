package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * Database metadata of a connection.
 */
public abstract class BaseDatabaseMetaData implements java.sql.DatabaseMetaData
{
}
