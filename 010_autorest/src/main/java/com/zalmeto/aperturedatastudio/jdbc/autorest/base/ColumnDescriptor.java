package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * Describes one column of a result.
 */
public abstract class ColumnDescriptor
{
}
