package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

/**
 * An ORDER BY item.
 */
public interface Ordering extends Expression {
}
