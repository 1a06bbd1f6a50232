package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

/**
 * Random-access temporary byte storage addressed by 0-based position.
 */
public interface UtilTempBuffer
{
    /** Writes len bytes at pos, growing the buffer as needed; returns the bytes written. */
    int write(long pos, byte[] source, int offset, int len) throws LoadException;

    /** Reads up to len bytes from pos; returns the bytes read, or -1 at or past the end. */
    int read(long pos, byte[] target, int offset, int len) throws LoadException;

    byte readByte(long pos) throws LoadException;

    void truncate(long size) throws LoadException;

    long getSize();

    /** Releases the storage; the buffer is empty afterwards. */
    void dispose(int reason) throws LoadException;

    void close(boolean discard) throws LoadException;
}
