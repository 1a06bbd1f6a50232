package com.zalmeto.aperturedatastudio.jdbc.cassandrabase;

/**
 * A connect option value as set on the driver.
 */
public interface CassandraParameters {
    Object getValue();
}
