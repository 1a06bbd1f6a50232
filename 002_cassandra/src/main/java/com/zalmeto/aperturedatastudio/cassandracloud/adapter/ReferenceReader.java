package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

/**
 * A result read from reference metadata.
 */
public interface ReferenceReader {
}
