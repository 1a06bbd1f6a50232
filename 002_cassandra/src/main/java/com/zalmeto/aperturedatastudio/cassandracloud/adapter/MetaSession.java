package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

/**
 * A session of an adapter: one connection to the data source.
 */
public interface MetaSession {
}
