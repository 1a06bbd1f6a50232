package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

/**
 * The SQL layer's view of the results of a session.
 */
public interface MetaResult {
}
