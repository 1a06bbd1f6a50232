package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.io.IOException;
import java.io.OutputStream;

/** Writes ASCII bytes into a clob as characters, one a byte, from a 1-based position on. */
public class ClobOutputStream extends OutputStream {

    private final ClobWriter writer;

    public ClobOutputStream(ClobImpl owner, ClobBase clob, long position, Object lock, BaseExceptions exceptions) {
        this.writer = new ClobWriter(owner, clob, position, lock, exceptions);
    }

    @Override
    public void write(int b) throws IOException {
        writer.write(new char[] {(char) (b & 0xff)}, 0, 1);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset + length > bytes.length) {
            throw new IndexOutOfBoundsException();
        }
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (bytes[offset + i] & 0xff);
        }
        writer.write(chars, 0, length);
    }

    @Override
    public void close() {
        writer.close();
    }
}
