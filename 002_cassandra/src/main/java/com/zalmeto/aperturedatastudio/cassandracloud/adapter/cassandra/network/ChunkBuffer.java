package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network;

import com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.CassandraError;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An in-memory frame reader holding the rest of a frame taken off the socket, so that the socket
 * can serve another reader.
 */
public class ChunkBuffer extends FrameReader {
    public ChunkBuffer(Connection connection, int size) {
        super(connection, size);
    }

    /**
     * Appends count bytes read from the input.
     */
    public void readFrom(InputStream input, int count) {
        if (limit + count > buffer.length) {
            byte[] grown = new byte[limit + count];
            System.arraycopy(buffer, 0, grown, 0, limit);
            buffer = grown;
        }
        try {
            while (count > 0) {
                int n = input.read(buffer, limit, count);
                if (n < 0)
                    throw new EOFException("The server closed the connection");
                limit += n;
                bytesRead += n;
                count -= n;
            }
        } catch (IOException e) {
            throw connection.errors.ioException(e, false);
        }
    }

    /**
     * The buffer holds a whole frame, so reading past it is a protocol error.
     */
    @Override
    protected void fill(int count) {
        throw CassandraError.protocolException();
    }
}
