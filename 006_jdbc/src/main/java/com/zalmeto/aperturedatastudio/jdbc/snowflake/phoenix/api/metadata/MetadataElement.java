package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

/**
 * Marker interface of the elements a type factory can describe.
 */
public interface MetadataElement {
}
