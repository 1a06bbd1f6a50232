package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/**
 * A reusable in-memory byte buffer; getOutputStream empties it and returns the stream that fills it.
 */
public class ByteOutputBuffer {
    private final ByteArrayOutputStream bytes;

    public ByteOutputBuffer(int initialSize) {
        bytes = new ByteArrayOutputStream(initialSize);
    }

    public OutputStream getOutputStream() {
        bytes.reset();
        return bytes;
    }
}
