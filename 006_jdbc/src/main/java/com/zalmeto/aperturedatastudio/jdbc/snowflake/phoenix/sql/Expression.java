package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * Marks a node of a query tree that the engine evaluates as an expression.
 */
public interface Expression {
}
