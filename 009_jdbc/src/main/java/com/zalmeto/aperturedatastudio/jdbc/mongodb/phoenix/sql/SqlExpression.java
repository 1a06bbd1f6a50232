package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * An expression of the SQL engine.
 */
public interface SqlExpression {
}
