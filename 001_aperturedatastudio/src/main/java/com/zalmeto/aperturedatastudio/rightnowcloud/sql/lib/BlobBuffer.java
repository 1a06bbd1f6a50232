package com.zalmeto.aperturedatastudio.rightnowcloud.sql.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import com.zalmeto.aperturedatastudio.rightnowutil.CodecException;
import com.zalmeto.aperturedatastudio.rightnowutil.TextCodec;

/**
 * A growable byte buffer that is written and read again in place: bytes() hands out the
 * backing array, of which the first size() bytes hold the data.
 */
public class BlobBuffer {

    private byte[] data;
    private int size;

    public BlobBuffer(int initialCapacity) {
        data = new byte[initialCapacity];
    }

    public byte[] bytes() {
        return data;
    }

    public int size() {
        return size;
    }

    public void setSize(int size) {
        reserve(size);
        this.size = size;
    }

    /** Makes room for at least the given number of bytes and returns the backing array. */
    public byte[] reserve(int capacity) {
        if (capacity > data.length)
            data = Arrays.copyOf(data, Math.max(capacity, data.length * 2));
        return data;
    }

    /** Empties the buffer and returns a stream that appends to it. */
    public OutputStream outputStream() {
        size = 0;
        return new OutputStream() {
            @Override
            public void write(int b) {
                reserve(size + 1)[size++] = (byte) b;
            }

            @Override
            public void write(byte[] b, int off, int len) {
                System.arraycopy(b, off, reserve(size + len), size, len);
                size += len;
            }
        };
    }

    /** A stream over the bytes held. */
    public InputStream inputStream() {
        return new ByteArrayInputStream(data, 0, size);
    }

    /** The bytes held, decoded as text. */
    public String decode(TextCodec codec) throws CodecException {
        return codec.decode(data, 0, size);
    }

    /** Replaces the content with the rest of the stream; returns a stream over it. */
    public InputStream readFrom(InputStream in) throws IOException {
        size = 0;
        for (int n; (n = in.read(reserve(size + 8192), size, data.length - size)) != -1; )
            size += n;
        return inputStream();
    }
}
