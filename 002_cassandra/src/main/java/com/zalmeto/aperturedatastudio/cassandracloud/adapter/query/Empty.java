package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

/**
 * An empty node.
 */
public interface Empty extends Expression {
}
