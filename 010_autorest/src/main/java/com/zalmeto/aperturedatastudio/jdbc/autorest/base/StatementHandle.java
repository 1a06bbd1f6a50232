package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * The server side of a statement: its cursor.
 */
public abstract class StatementHandle
{
}
