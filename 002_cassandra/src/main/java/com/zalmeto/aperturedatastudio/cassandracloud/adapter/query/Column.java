package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

/**
 * A column of a select list.
 */
public interface Column extends Expression {
}
