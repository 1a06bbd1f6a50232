package com.zalmeto.aperturedatastudio.cassandrautil;

/**
 * A failure in one of the utility services: resources, character conversion or SASL.
 */
public class CassandraException extends Exception {
    public CassandraException(String message, Throwable cause) {
        super(message, cause);
    }
}
