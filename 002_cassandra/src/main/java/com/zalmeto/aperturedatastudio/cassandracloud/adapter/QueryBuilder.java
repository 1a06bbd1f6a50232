package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

/**
 * Builds the queries an adapter runs for one table.
 */
public interface QueryBuilder {
}
