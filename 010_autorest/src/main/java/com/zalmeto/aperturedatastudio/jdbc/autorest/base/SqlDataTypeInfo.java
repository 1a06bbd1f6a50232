package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * The SQL type of a column.
 */
public abstract class SqlDataTypeInfo
{
}
