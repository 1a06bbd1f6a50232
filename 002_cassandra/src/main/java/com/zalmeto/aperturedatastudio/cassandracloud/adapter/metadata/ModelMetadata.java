package com.zalmeto.aperturedatastudio.cassandracloud.adapter.metadata;

/**
 * The metadata model a statement adapter works on.
 */
public interface ModelMetadata {
}
