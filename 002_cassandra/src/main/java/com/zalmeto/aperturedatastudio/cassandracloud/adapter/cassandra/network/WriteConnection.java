package com.zalmeto.aperturedatastudio.cassandracloud.adapter.cassandra.network;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The write side of a connection: a growing big-endian request buffer, sent by flush.
 */
public class WriteConnection {
    public final Connection owner;
    private final OutputStream output;
    private byte[] buffer = new byte[1024];
    private int position;

    WriteConnection(Connection owner, OutputStream output) {
        this.owner = owner;
        this.output = output;
    }

    public void ensureCapacity(int count) {
        if (position + count > buffer.length) {
            byte[] grown = new byte[Math.max(position + count, buffer.length * 2)];
            System.arraycopy(buffer, 0, grown, 0, position);
            buffer = grown;
        }
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void reset(int position) {
        this.position = position;
    }

    public void writeByte(byte b) {
        ensureCapacity(1);
        buffer[position++] = b;
    }

    public void writeShort(short s) {
        writeByte((byte) (s >> 8));
        writeByte((byte) s);
    }

    public void writeInt(int i) {
        writeShort((short) (i >> 16));
        writeShort((short) i);
    }

    /**
     * Writes the frame's body length.
     */
    public void writeLength(int length) {
        writeInt(length);
    }

    public void putInt(int i) {
        writeInt(i);
    }

    /**
     * Writes a [bytes] value: an int length, then the bytes.
     */
    public void writeBytes(byte[] bytes) {
        writeInt(bytes.length);
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }

    /**
     * Writes a [long string]: an int length, then UTF-8 text.
     */
    public void writeLongString(String s) {
        writeBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    private void writeString(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeShort((short) bytes.length);
        ensureCapacity(bytes.length);
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }

    /**
     * Writes a [string map] of count key/value pairs.
     */
    public void writeStringMap(String[][] map, short count) {
        writeShort(count);
        for (int i = 0; i < count; i++) {
            writeString(map[i][0]);
            writeString(map[i][1]);
        }
    }

    /**
     * Sends the buffered frame and starts the next one at position 0.
     */
    public void flush() {
        try {
            output.write(buffer, 0, position);
            output.flush();
        } catch (IOException e) {
            throw owner.errors.ioException(e, false);
        } finally {
            position = 0;
        }
    }
}
