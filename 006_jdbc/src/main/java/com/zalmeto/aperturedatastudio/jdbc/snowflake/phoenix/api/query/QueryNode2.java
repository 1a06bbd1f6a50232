/*
 * Marker interface extending Expression, adding no members.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Expression;

public interface QueryNode2 extends Expression {
}
