package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bytes taken from a stream and held for reading at any position.
 */
public class StreamBuffer
{
    private final MemoryTempBuffer buffer;

    /** @param initialKB the size first allocated, in KB; @param growKB kept for callers sizing in steps */
    public StreamBuffer(int initialKB, int growKB)
    {
        buffer = new MemoryTempBuffer(initialKB * 1024);
    }

    /**
     * Reads exactly len bytes from in into the buffer at pos and returns len. The stream ending
     * first is an EOFException.
     */
    public int readFrom(long pos, InputStream in, int len) throws IOException, LoadException
    {
        byte[] chunk = new byte[Math.min(len, 8192)];
        int done = 0;
        while (done < len) {
            int n = in.read(chunk, 0, Math.min(chunk.length, len - done));
            if (n == -1) throw new EOFException("Stream ended after " + done + " of " + len + " bytes");
            buffer.write(pos + done, chunk, 0, n);
            done += n;
        }
        return done;
    }

    /** Reads up to len bytes from pos; -1 at or past the end. */
    public int read(long pos, byte[] target, int offset, int len) throws LoadException
    {
        return buffer.read(pos, target, offset, len);
    }

    /** Empties the buffer. */
    public void clear(boolean release) throws LoadException
    {
        if (release) {
            buffer.dispose(0);
        } else {
            buffer.truncate(0);
        }
    }
}
