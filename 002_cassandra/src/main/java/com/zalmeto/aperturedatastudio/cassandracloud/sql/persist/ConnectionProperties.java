package com.zalmeto.aperturedatastudio.cassandracloud.sql.persist;

/**
 * Stored connection properties, looked up by name.
 */
public interface ConnectionProperties {
    String getValue(String name);
}
