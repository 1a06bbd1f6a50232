package com.zalmeto.aperturedatastudio.jdbc.hive.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A growing in-memory byte store kept as fixed-size chunks, so large values are never copied as
 * they grow. Reads go by absolute position; reset() empties it for reuse.
 */
public class BufferedByteStream {
    /** Bytes per chunk; chunkAt returns the chunk holding a position. */
    public static final int CHUNK_SIZE = 16384;

    private final List<byte[]> chunks = new ArrayList<>();
    private long size;

    public BufferedByteStream() {
    }

    /** initialChunks chunks are allocated up front; chunkSizeFactor is kept for callers' sizing. */
    public BufferedByteStream(int initialChunks, int chunkSizeFactor) {
        for (int i = 0; i < initialChunks; i++) chunks.add(new byte[CHUNK_SIZE]);
    }

    public void reset() {
        size = 0;
    }

    /** Empties the store and keeps at most keepChunks chunks allocated. */
    public void reset(int keepChunks) {
        while (chunks.size() > keepChunks) chunks.remove(chunks.size() - 1);
        size = 0;
    }

    public void write(byte[] bytes, int offset, int length) throws ConversionException {
        checkRange(bytes, offset, length);
        while (length > 0) {
            int chunk = (int) (size / CHUNK_SIZE);
            int pos = (int) (size % CHUNK_SIZE);
            if (chunk == chunks.size()) chunks.add(new byte[CHUNK_SIZE]);
            int n = Math.min(length, CHUNK_SIZE - pos);
            System.arraycopy(bytes, offset, chunks.get(chunk), pos, n);
            offset += n;
            length -= n;
            size += n;
        }
    }

    /** setMode(MODE_REWRITE) empties the store, so the next append starts a new value. */
    public static final int MODE_APPEND = 1;
    public static final int MODE_REWRITE = 2;

    public void setMode(int mode) {
        if (mode == MODE_REWRITE) reset();
    }

    public void append(byte[] bytes, int offset, int length) throws ConversionException {
        write(bytes, offset, length);
    }

    /** Makes the store hold exactly these bytes (none for null). */
    public void wrap(byte[] bytes) throws ConversionException {
        reset();
        if (bytes != null) write(bytes, 0, bytes.length);
    }

    public int readInto(long position, byte[] dest, int offset, int length) throws ConversionException {
        return read(position, dest, offset, length);
    }

    public long size() {
        return size;
    }

    public long getLength() {
        return size;
    }

    /** The chunk whose first byte is at position (a multiple of CHUNK_SIZE). */
    public byte[] chunkAt(long position) {
        return chunks.get((int) (position / CHUNK_SIZE));
    }

    /** Copies up to length bytes from position into dest; returns the count, or -1 at the end. */
    public int read(long position, byte[] dest, int offset, int length) throws ConversionException {
        checkRange(dest, offset, length);
        if (position < 0) throw new ConversionException(1018, "negative position " + position);
        if (position >= size) return -1;
        int copied = 0;
        while (copied < length && position < size) {
            int pos = (int) (position % CHUNK_SIZE);
            int n = (int) Math.min(Math.min(length - copied, CHUNK_SIZE - pos), size - position);
            System.arraycopy(chunkAt(position), pos, dest, offset + copied, n);
            copied += n;
            position += n;
        }
        return copied;
    }

    private static void checkRange(byte[] bytes, int offset, int length) throws ConversionException {
        if (offset < 0 || length < 0 || offset > bytes.length - length) {
            throw new ConversionException(1018, "range " + offset + "+" + length + " outside " + bytes.length + " bytes");
        }
    }

    /** A stream over the current contents from the start. */
    public InputStream getInputStream() {
        return new InputStream() {
            private long position;

            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (len == 0) return 0;
                try {
                    int n = BufferedByteStream.this.read(position, b, off, len);
                    if (n > 0) position += n;
                    return n;
                } catch (ConversionException e) {
                    throw e.toIOException();
                }
            }
        };
    }
}
