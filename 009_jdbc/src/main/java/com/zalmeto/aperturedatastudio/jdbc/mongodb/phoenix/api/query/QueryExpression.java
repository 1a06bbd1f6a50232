package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlExpression;

/**
 * Marker interface for query expressions.
 * 
 */
public interface QueryExpression extends SqlExpression {
}
