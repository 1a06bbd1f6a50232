/*
 * Declares a byte source with bulk reads into a buffer and an available-byte count.
 */
package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra;

public interface ByteReader {
    int read( byte[] buf, int length );
    int available();
}
