package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * Binds the parameter values of a prepared statement.
 */
public abstract class ParameterBinder
{
}
