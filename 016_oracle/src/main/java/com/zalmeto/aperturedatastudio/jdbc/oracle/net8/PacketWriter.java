package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Builds TNS packets: an 8-byte header (length in 2 bytes plus a 2-byte checksum of 0, or in 4
 * bytes once the connection uses long length fields; then type, flags and a 2-byte header
 * checksum of 0) followed by the payload. Numbers are big-endian. A DATA packet that reaches the
 * packet size is sent and continued in a new DATA packet with flags 0.
 */
public class PacketWriter {
    static final int HEADER_LENGTH = 8;

    public final OutputStream outputStream;
    /** The same stream, for callers that write whole packets themselves. */
    public final OutputStream stream;
    private final Net8Connection connection;
    private byte[] buffer = new byte[HEADER_LENGTH + 2048];
    private int position = -1;
    private int packetType;
    private int sequence;

    public PacketWriter(OutputStream out, Net8Connection connection) {
        this.outputStream = out;
        this.stream = out;
        this.connection = connection;
    }

    public void beginPacket(int type) throws ConversionException {
        if (position >= 0)
            sendPacket();
        packetType = type;
        position = HEADER_LENGTH;
    }

    /** Drops the packet being built, as after a break the server no longer expects it. */
    public void discard() {
        position = -1;
    }

    private void put(int b) throws ConversionException {
        if (position < 0)
            beginPacket(6);
        if (packetType == 6 && position >= connection.packetSize) {
            sendPacket();
            beginPacket(6);
            writeFlags(0);
        }
        if (position == buffer.length)
            buffer = Arrays.copyOf(buffer, buffer.length * 2);
        buffer[position++] = (byte) b;
    }

    public void writeByte(byte b) throws ConversionException {
        put(b);
    }

    public void writeShort(short s) throws ConversionException {
        put(s >> 8);
        put(s);
    }

    public void writeUnsignedShort(int s) throws ConversionException {
        put(s >> 8);
        put(s);
    }

    public void writeInt(int v) throws ConversionException {
        put(v >> 24);
        put(v >> 16);
        put(v >> 8);
        put(v);
    }

    public void writeLong(long v) throws ConversionException {
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    public void writeBytes(byte[] b, int offset, int length) throws ConversionException {
        for (int i = 0; i < length; i++)
            put(b[offset + i]);
    }

    /** The characters of s as single bytes, without a length. */
    public void writeString(String s) throws ConversionException {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        writeBytes(b, 0, b.length);
    }

    /** The 2-byte data flags that open the payload of a DATA packet. */
    public void writeFlags(int flags) throws ConversionException {
        writeUnsignedShort(flags);
    }

    public void writeBooleanFlag(boolean flag) throws ConversionException {
        writeFlags(flag ? 1 : 0);
    }

    /** The next message sequence number, 1 to 127 and round again. */
    public void writeSequence() throws ConversionException {
        sequence = sequence % 127 + 1;
        put(sequence);
    }

    public void sendPacket() throws ConversionException {
        if (position < 0)
            return;
        int length = position;
        Arrays.fill(buffer, 0, HEADER_LENGTH, (byte) 0);
        if (connection.shortLengthHeader) {
            buffer[0] = (byte) (length >> 8);
            buffer[1] = (byte) length;
        } else {
            buffer[0] = (byte) (length >> 24);
            buffer[1] = (byte) (length >> 16);
            buffer[2] = (byte) (length >> 8);
            buffer[3] = (byte) length;
        }
        buffer[4] = (byte) packetType;
        position = -1;
        try {
            outputStream.write(buffer, 0, length);
        } catch (IOException e) {
            throw new ConversionException(BaseExceptions.IO_ERROR, e.getMessage());
        }
    }

    public void flush() throws ConversionException {
        sendPacket();
        try {
            outputStream.flush();
        } catch (IOException e) {
            throw new ConversionException(BaseExceptions.IO_ERROR, e.getMessage());
        }
    }
}
