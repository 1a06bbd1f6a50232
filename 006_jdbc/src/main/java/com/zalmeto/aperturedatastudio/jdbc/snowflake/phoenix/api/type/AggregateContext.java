package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type;

/**
 * The SQL type of a column or value as the query layer sees it: type code, precision, scale and
 * whether its values compare under a collation.
 */
public interface AggregateContext {

    int getTypeCode();

    int getPrecision();

    int getScale();

    /** True for a character type whose values compare by a collation (a CollatedType). */
    boolean isCollated();
}
