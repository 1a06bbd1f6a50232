package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * Options of a statement.
 */
public abstract class StatementOptions
{
}
