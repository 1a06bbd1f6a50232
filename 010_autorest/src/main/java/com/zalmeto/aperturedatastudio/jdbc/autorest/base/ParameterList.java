package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * The parameters of a statement, mapped to SQL types.
 */
public abstract class ParameterList
{
}
