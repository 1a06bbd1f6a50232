package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.type;

/**
 * Reads and writes the values of one type: V is the value class, S the source it is read from and
 * C the context of the conversion.
 */
public interface TypeHandler<V, S, C>
{
}
