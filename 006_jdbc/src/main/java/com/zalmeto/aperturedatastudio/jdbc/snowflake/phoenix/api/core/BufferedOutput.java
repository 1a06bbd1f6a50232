package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Writes through to out, gzip-compressed once more than threshold bytes were written: up to then
 * the bytes are held, and a stream closed before that stores them as they are.
 */
public class BufferedOutput extends FilterOutputStream {

    private final int threshold;
    private ByteArrayOutputStream held = new ByteArrayOutputStream();

    public BufferedOutput(OutputStream out, int threshold) {
        super(out);
        this.threshold = threshold;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (held != null) {
            held.write(b, off, len);
            if (held.size() <= threshold) {
                return;
            }
            out = new GZIPOutputStream(out);
            held.writeTo(out);
            held = null;
            return;
        }
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        if (held != null) {
            held.writeTo(out);
            held = null;
        }
        super.close();
    }
}
