package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Access to the local file system for the files the driver writes. The mode of a file opened for
 * writing is the size above which its content is stored gzip-compressed (0: never); a negative
 * mode marks a temporary file, deleted when the JVM exits. Reading uncompresses what was stored
 * compressed.
 */
public class FileSystemProvider {

    private static final FileSystemProvider INSTANCE = new FileSystemProvider();

    public static FileSystemProvider getInstance() {
        return INSTANCE;
    }

    public OutputStream openOutputStream(String name, int mode) throws IOException {
        File file = new File(name);
        if (mode < 0) {
            file.deleteOnExit();
        }
        OutputStream out = new FileOutputStream(file);
        return mode > 0 ? new ThresholdCompressor(out, mode) : out;
    }

    public InputStream openInputStream(String name) throws IOException {
        PushbackInputStream in = new PushbackInputStream(new FileInputStream(name), 2);
        byte[] magic = new byte[2];
        int n = in.read(magic);
        if (n > 0) {
            in.unread(magic, 0, n);
        }
        return n == 2 && (magic[0] & 0xFF) == 0x1F && (magic[1] & 0xFF) == 0x8B ? new GZIPInputStream(in) : in;
    }

    /** Holds the bytes until more than the threshold were written, then writes them compressed. */
    static final class ThresholdCompressor extends FilterOutputStream {

        private final int threshold;
        private ByteArrayOutputStream held = new ByteArrayOutputStream();

        ThresholdCompressor(OutputStream out, int threshold) {
            super(out);
            this.threshold = threshold;
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (held == null) {
                out.write(b, off, len);
                return;
            }
            held.write(b, off, len);
            if (held.size() > threshold) {
                out = new GZIPOutputStream(out);
                held.writeTo(out);
                held = null;
            }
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
}
