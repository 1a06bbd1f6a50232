package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

/**
 * What is known of a local resource besides its URI: its content type, or null.
 */
public interface UriInfo {

    String getContentType();
}
