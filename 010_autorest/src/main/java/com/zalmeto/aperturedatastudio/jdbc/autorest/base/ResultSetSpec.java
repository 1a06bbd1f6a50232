package com.zalmeto.aperturedatastudio.jdbc.autorest.base;

/**
 * Describes the columns of a result set.
 */
public abstract class ResultSetSpec
{
}
