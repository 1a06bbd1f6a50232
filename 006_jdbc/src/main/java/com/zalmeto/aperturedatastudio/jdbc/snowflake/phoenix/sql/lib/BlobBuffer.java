package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A reusable byte buffer that holds a whole file of a store: written through its output stream or
 * loaded from a stream, and read back through its input stream.
 */
public class BlobBuffer {

    private byte[] buffer;
    private int size;

    BlobBuffer(int initialSize) {
        buffer = new byte[Math.max(initialSize, 16)];
    }

    /** Empties the buffer for its next use. */
    void reset() {
        size = 0;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getSize() {
        return size;
    }

    private void ensure(int extra) {
        if (size + extra > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, size + extra));
        }
    }

    /** A stream that appends to the buffer. */
    public OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                ensure(1);
                buffer[size++] = (byte) b;
            }

            @Override
            public void write(byte[] b, int off, int len) {
                ensure(len);
                System.arraycopy(b, off, buffer, size, len);
                size += len;
            }
        };
    }

    /** A stream over the bytes held. */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(buffer, 0, size);
    }

    /** Replaces the content with all of the stream, and returns a stream over it. */
    public InputStream load(InputStream in) throws IOException {
        size = 0;
        for (int n; ; size += n) {
            ensure(8192);
            n = in.read(buffer, size, buffer.length - size);
            if (n < 0) {
                break;
            }
        }
        return getInputStream();
    }
}
