/*
 * Serves response bytes from a StreamBuffer filled from an InputStream instead of reading them on
 * demand. fillFromStream loads the bytes and adds their count to bytesRead. readRaw and skipSource
 * move a private bufferPosition through those bytes, and reset empties the buffer and rewinds that
 * position together with the inherited read and write positions.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.network;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.LoadException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.StreamBuffer;

import java.io.InputStream;

public class BufferedNetworkStream extends ResponseBuffer {
    public static String footprint = "$Revision$";
    private StreamBuffer buffer;
    private long bufferPosition;

    public BufferedNetworkStream(SocketConnection conn, int increment) {
        super(conn, increment);
    }

    public void fillFromStream(InputStream inputStream, int numBytes) throws PhoenixException {
        // The buffer is created lazily on the first fill.
        if (this.buffer == null) {
            this.buffer = new StreamBuffer(64, 24);
        }
        int numRead = -1;
        try {
            // Bytes are stored starting at offset 0 of the buffer.
            numRead = this.buffer.readFrom(0L, inputStream, numBytes);
        } catch (Exception ex) {
            String message = ex.getMessage();
            // Failures whose message mentions a failed receive or a connection reset become
            // LoadException 1032 with the flag set, and all others become general errors.
            // bytesRead grows only after a successful read.
            if (message != null && (message.indexOf("recv failed") != -1 || message.indexOf("Connection reset") != -1)) {
                throw this.connection.mongoDBError.utilException(new LoadException(1032, message, true));
            }
            throw this.connection.mongoDBError.generalError(ex);
        }
        this.bytesRead += numRead;
    }

    @Override // com.zalmeto.aperturedatastudio.jdbc.mongodb.network.ResponseBuffer
    protected int readRaw(byte[] b, int offset, int numBytes) throws PhoenixException {
        int numRead = -1;
        try {
            numRead = this.buffer.read(this.bufferPosition, b, offset, numBytes);
            this.bufferPosition += numRead;
        } catch (LoadException ex) {
            throw this.connection.mongoDBError.utilException(ex);
        }
        return numRead;
    }

    /**
     * Skipping only advances bufferPosition and reads no bytes.
     */
    @Override // com.zalmeto.aperturedatastudio.jdbc.mongodb.network.ResponseBuffer
    protected void skipSource(int numBytes) throws PhoenixException {
        this.bufferPosition += numBytes;
    }

    public void reset() throws PhoenixException {
        if (this.buffer != null) {
            try {
                this.buffer.clear(true);
                this.bufferPosition = 0L;
            } catch (LoadException ex) {
                throw this.connection.mongoDBError.utilException(ex);
            }
        }
        this.readPos = 0;
        this.writePos = 0;
    }
}
