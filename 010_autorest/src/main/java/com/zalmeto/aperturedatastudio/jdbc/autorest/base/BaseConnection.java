package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * A connection of the driver's JDBC layer.
 */
public abstract class BaseConnection implements java.sql.Connection
{
}
