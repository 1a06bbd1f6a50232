package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

/**
 * Marker interface: tags the session's adapter storage.
 */
public interface Marker {
}
