package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * The message texts of the JDBC layer.
 */
public abstract class BaseMessages
{
}
