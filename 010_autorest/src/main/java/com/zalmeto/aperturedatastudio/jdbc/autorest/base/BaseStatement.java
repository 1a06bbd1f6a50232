package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * A statement of a connection.
 */
public abstract class BaseStatement implements java.sql.Statement
{
}
