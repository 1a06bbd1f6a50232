package com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type;

/**
 * The code that handles the values of a type: V is the value class, M the column metadata and C
 * the context (session) it works in.
 */
public interface TypeModule<V, M, C>
{
}
