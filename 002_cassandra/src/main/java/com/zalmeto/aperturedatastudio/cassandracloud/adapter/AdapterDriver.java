package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

/**
 * The SQL layer's driver, as seen by an adapter.
 */
public interface AdapterDriver {
}
