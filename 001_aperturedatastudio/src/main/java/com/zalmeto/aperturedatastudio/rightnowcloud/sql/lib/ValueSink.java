package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

/**
 * Receives the values of a row written by a record.
 */
public interface ValueSink {
}
