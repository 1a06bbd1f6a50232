package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The frame reader on the connection's socket input.
 */
public class SocketFrameReader extends FrameReader {
    public final InputStream input;

    public SocketFrameReader(Connection connection, InputStream input) {
        super(connection, 8192);
        this.input = input;
    }

    @Override
    protected void fill(int count) {
        int available = limit - position;
        if (count > buffer.length) {
            byte[] grown = new byte[Math.max(count, buffer.length * 2)];
            System.arraycopy(buffer, position, grown, 0, available);
            buffer = grown;
        } else {
            System.arraycopy(buffer, position, buffer, 0, available);
        }
        position = 0;
        limit = available;
        try {
            while (limit < count) {
                int n = input.read(buffer, limit, buffer.length - limit);
                if (n < 0)
                    throw new EOFException("The server closed the connection");
                limit += n;
                bytesRead += n;
            }
        } catch (IOException e) {
            throw connection.errors.ioException(e, false);
        }
    }
}
