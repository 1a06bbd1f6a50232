package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network;

/**
 * The fixed-size reads the protocol v4 value codecs make on a frame body.
 */
public interface NetworkReader {
    byte readByte();

    short readShort();

    int readInt();

    long readLong();
}
