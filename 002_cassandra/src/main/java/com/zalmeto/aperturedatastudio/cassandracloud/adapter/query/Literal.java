package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

/**
 * A column name in a condition; getReference() gives the column.
 */
public interface Literal extends Expression {
}
