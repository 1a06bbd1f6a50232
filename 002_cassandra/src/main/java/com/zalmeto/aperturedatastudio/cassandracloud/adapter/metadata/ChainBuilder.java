package com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata;

/**
 * Builds the chain of metadata providers of an adapter.
 */
public interface ChainBuilder {
}
