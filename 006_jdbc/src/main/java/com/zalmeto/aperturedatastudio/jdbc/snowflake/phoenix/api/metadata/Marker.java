package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata;

/**
 * Marker interface of the objects a metadata database can be tagged with.
 */
public interface Marker {
}
