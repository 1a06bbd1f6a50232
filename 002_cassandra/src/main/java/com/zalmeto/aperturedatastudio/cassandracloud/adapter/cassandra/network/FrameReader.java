package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network;

/**
 * Buffered big-endian reader of response frames. bytesRead counts the bytes taken into the buffer
 * since the last reset, so the offset of the next unread byte is bytesRead - (limit - position).
 */
public abstract class FrameReader implements FrameBody, NetworkReader {
    public Connection connection;
    public byte[] buffer;
    public int position;
    public int limit;
    public int bytesRead;

    protected FrameReader(Connection connection, int size) {
        this.connection = connection;
        this.buffer = new byte[size];
    }

    /**
     * Makes at least count unread bytes available from position.
     */
    protected abstract void fill(int count);

    private void need(int count) {
        if (limit - position < count)
            fill(count);
    }

    @Override
    public byte readByte() {
        need(1);
        return buffer[position++];
    }

    @Override
    public short readShort() {
        need(2);
        return (short) (((buffer[position++] & 0xff) << 8) | (buffer[position++] & 0xff));
    }

    @Override
    public int readInt() {
        need(4);
        return ((buffer[position++] & 0xff) << 24) | ((buffer[position++] & 0xff) << 16)
                | ((buffer[position++] & 0xff) << 8) | (buffer[position++] & 0xff);
    }

    @Override
    public long readLong() {
        return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
    }

    @Override
    public void readBytes(byte[] target, int offset, int length) {
        while (length > 0) {
            need(1);
            int n = Math.min(length, limit - position);
            System.arraycopy(buffer, position, target, offset, n);
            position += n;
            offset += n;
            length -= n;
        }
    }

    /**
     * Reads length bytes of UTF-8 text.
     */
    public String readFixedString(int length) {
        byte[] data = new byte[length];
        readBytes(data, 0, length);
        try {
            return connection.converter.decode(data, 0, length);
        } catch (com.zalmeto.aperturedatastudio.cassandrautil.CassandraException e) {
            throw connection.errors.utilException(e);
        }
    }

    /**
     * Reads a [string]: an unsigned short length, then UTF-8 text.
     */
    public String readString() {
        return readFixedString(readShort() & 0xffff);
    }

    public void skipString() {
        skip(readShort() & 0xffff);
    }

    /**
     * Skips forward to the given offset from the last reset.
     */
    public void skipTo(int offset) {
        skip(offset - (bytesRead - (limit - position)));
    }

    private void skip(int count) {
        while (count > 0) {
            need(1);
            int n = Math.min(count, limit - position);
            position += n;
            count -= n;
        }
    }

    /**
     * Drops the buffered bytes and restarts the offset count, at the start of a response.
     */
    public void reset() {
        position = limit = bytesRead = 0;
    }
}
