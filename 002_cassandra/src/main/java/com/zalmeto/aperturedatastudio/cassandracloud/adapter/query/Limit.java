package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

/**
 * A row limit.
 */
public interface Limit extends Expression {
}
