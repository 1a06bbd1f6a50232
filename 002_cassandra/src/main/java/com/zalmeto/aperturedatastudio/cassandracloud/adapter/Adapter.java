package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

/**
 * The statement factory an adapter supplies to the SQL layer.
 */
public interface Adapter {
}
