/*
 * Reads raw bytes for the packet reader from the HTTP transport's current response stream. Each
 * call blocks until the request is filled in full.
 */
package com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.network;

import com.zalmeto.aperturedatastudio.jdbc.hive.honeycomb.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.hive.util.ConversionException;

import java.io.IOException;
import java.sql.SQLException;

public class NetworkInputBuffer extends PacketReader {
    private final HttpTransport input;

    private long contentLength;

    public NetworkInputBuffer(HttpTransport con, int bufferSize) {
        super(con, bufferSize);
        input = con;
        bufferType = 0;
    }

    @Override
    public int readRaw(byte[] bytes, int offset, int length) throws SQLException {
        int count = 0;
        int readBytes;
        // A missing stream and an early end of stream both raise error 1001, while an I/O failure
        // raises error 6017 with SQLState 08S01.
        if (input.inputStream == null) {
            throw connection.exceptions.toSQLException(new ConversionException(1001, true));
        }
        // Loops because one stream read may return fewer bytes than asked for. Each partial read
        // moves offset forward, shrinks length and adds to connection.state, so a request for 100
        // bytes that arrives as 60 then 40 returns 100.
        for (; length > 0; ) {
            try {
                readBytes = input.inputStream.read(bytes, offset, length);
            } catch (IOException ioE) {
                throw (connection.exceptions.createSQLException(6017, "08S01"));
            }
            // The stream ended before the requested bytes arrived.
            if (readBytes == -1) {
                throw connection.exceptions.toSQLException(new ConversionException(1001, true));
            }
            length -= readBytes;
            count += readBytes;
            offset += readBytes;
            connection.state += readBytes;
        }
        return count;
    }

    @Override
    public int readPacketLength() throws SQLException {
        return (int) contentLength;
    }
}
