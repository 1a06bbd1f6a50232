package com.zalmeto.aperturedatastudio.cassandracloud.sql;

/**
 * Additional options passed to an adapter when it connects.
 */
public interface ConnectOptions {
}
