package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network;

/**
 * The fixed-size reads the protocol v2 value codecs make on a frame body.
 */
public interface FrameBody {
    byte readByte();

    int readInt();

    long readLong();

    void readBytes(byte[] target, int offset, int length);
}
