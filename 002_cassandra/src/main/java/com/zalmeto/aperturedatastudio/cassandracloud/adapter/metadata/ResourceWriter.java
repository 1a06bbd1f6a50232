package com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata;

/**
 * Writes the metadata resources of a schema or table.
 */
public interface ResourceWriter {
}
