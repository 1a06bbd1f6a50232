package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

/**
 * Turns a metadata request of the form "DDMETADATA sql" into the SQL it carries, which the engine
 * runs over its own tables.
 */
public final class NameParser {

    static final String PREFIX = "DDMETADATA";

    private NameParser() {
    }

    public static String translateMetadataQuery(String request) {
        return request.startsWith(PREFIX) ? request.substring(PREFIX.length()).trim() : request;
    }
}
