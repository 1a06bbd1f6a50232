package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a JSON document (or other text) held in a char array, without copying it. Like any
 * Reader, reading and closing are declared to throw IOException.
 */
public class ResultHandler extends Reader {

    private final CharArrayReader in;

    public ResultHandler(char[] chars) {
        this.in = new CharArrayReader(chars);
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        return in.read(buffer, offset, length);
    }

    @Override
    public int read() throws IOException {
        return in.read();
    }

    @Override
    public long skip(long n) throws IOException {
        return in.skip(n);
    }

    @Override
    public boolean ready() throws IOException {
        return in.ready();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
        in.mark(readAheadLimit);
    }

    @Override
    public void reset() throws IOException {
        in.reset();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
