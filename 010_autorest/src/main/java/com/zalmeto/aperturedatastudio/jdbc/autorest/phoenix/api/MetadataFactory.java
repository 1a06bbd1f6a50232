package com.zalmeto.aperturedatastudio.jdbc.autorest.phoenix.api;

/**
 * The database that builds a schema's tables and parses their endpoints.
 */
public interface MetadataFactory
{
    /**
     * The service root that relative endpoints are resolved against, or null.
     */
    String getBaseURI();
}
