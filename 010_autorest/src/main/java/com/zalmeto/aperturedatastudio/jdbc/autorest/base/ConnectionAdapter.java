package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * A java.sql.Connection wrapped for the JDBC layer.
 */
public abstract class ConnectionAdapter implements java.sql.Connection
{
}
