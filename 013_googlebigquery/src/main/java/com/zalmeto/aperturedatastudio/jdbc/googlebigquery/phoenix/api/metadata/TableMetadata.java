package com.zalmeto.aperturedatastudio.jdbc.googlebigquery.phoenix.api.metadata;

/**
 * A table as described to the metadata layer.
 */
public interface TableMetadata {
	String getName();
}
