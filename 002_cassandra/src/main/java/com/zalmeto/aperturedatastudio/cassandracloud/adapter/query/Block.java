package com.zalmeto.aperturedatastudio.cassandracloud.adapter.query;

/**
 * A block of statements.
 */
public interface Block extends Expression {
}
