package com.zalmeto.aperturedatastudio.jdbc.extensions;

/**
 * A bulk load object handed out by {@link DDBulkLoadFactory#getInstance}.
 */
public interface DDBulkLoad
{
}
