package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * One error of the JDBC layer and its source.
 */
public abstract class ErrorMessage
{
}
