package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * Creates the SQLExceptions of the JDBC layer from its messages.
 */
public abstract class BaseExceptions
{
}
