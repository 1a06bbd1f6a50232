package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

/**
 * Marker interface.
 */
public interface ResultMarker {
}
