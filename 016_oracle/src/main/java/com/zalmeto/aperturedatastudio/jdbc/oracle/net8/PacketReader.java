package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Reads the packets PacketWriter describes. data holds the whole last packet, header included;
 * reading starts after the header, and after the 2 data flag bytes of a DATA packet. Reading past
 * the end of a packet reads the next one; if that is a marker, the operation was broken off and
 * an SQLException with state HY008 is thrown, leaving the reader on the marker.
 *
 * LOB data that follows a reply travels in packets of its own, each an int length and the bytes,
 * the last one of type 3; or, when packetOffset (pendingSkip) is not 0, inline as int-length
 * chunks ended by a length of 0.
 */
public class PacketReader {
    public static final int CANCELLED = 1020;

    public byte[] data = new byte[2048];
    public int packetOffset;
    public int pendingSkip;
    private final DataInputStream in;
    private final Net8Connection connection;
    private int length;
    private int position;
    private int packetType;
    private int chunkLength;

    public PacketReader(InputStream in, Net8Connection connection) {
        this.in = new DataInputStream(in);
        this.connection = connection;
    }

    public void readPacket() throws ConversionException, SQLException {
        try {
            int lengthBytes = connection.shortLengthHeader ? 2 : 4;
            in.readFully(data, 0, lengthBytes);
            int total = 0;
            for (int i = 0; i < lengthBytes; i++)
                total = (total << 8) | (data[i] & 0xFF);
            if (total < PacketWriter.HEADER_LENGTH)
                throw new ConversionException(BaseExceptions.IO_ERROR, "bad packet length " + total);
            if (data.length < total) {
                byte[] bigger = new byte[total];
                System.arraycopy(data, 0, bigger, 0, lengthBytes);
                data = bigger;
            }
            in.readFully(data, lengthBytes, total - lengthBytes);
            length = total;
            packetType = data[4];
            position = packetType == 6 ? PacketWriter.HEADER_LENGTH + 2 : PacketWriter.HEADER_LENGTH;
        } catch (IOException e) {
            throw new ConversionException(BaseExceptions.IO_ERROR, e.getMessage());
        }
    }

    public void readNextPacket() throws ConversionException, SQLException {
        readPacket();
    }

    public int getPacketType() {
        return packetType;
    }

    private void ensureData() throws ConversionException, SQLException {
        while (position >= length) {
            readPacket();
            if (packetType == 12)
                throw connection.exceptions.createException(CANCELLED, "HY008");
        }
    }

    public byte readByte() throws ConversionException, SQLException {
        ensureData();
        return data[position++];
    }

    public short readShort() throws ConversionException, SQLException {
        return (short) (((readByte() & 0xFF) << 8) | (readByte() & 0xFF));
    }

    public int readInt() throws ConversionException, SQLException {
        return ((readShort() & 0xFFFF) << 16) | (readShort() & 0xFFFF);
    }

    public long readLong() throws ConversionException, SQLException {
        return ((long) readInt() << 32) | (readInt() & 0xFFFFFFFFL);
    }

    public String readString(short byteLength) throws ConversionException, SQLException {
        byte[] b = new byte[byteLength];
        readBytes(b, 0, byteLength);
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /** Reads exactly count bytes, across packets if need be, and returns count. */
    public int readBytes(byte[] b, int offset, int count) throws ConversionException, SQLException {
        int done = 0;
        while (done < count) {
            ensureData();
            int n = Math.min(count - done, length - position);
            System.arraycopy(data, position, b, offset + done, n);
            position += n;
            done += n;
        }
        return count;
    }

    public void readFully(byte[] b, int offset, int count) throws ConversionException, SQLException {
        readBytes(b, offset, count);
    }

    public void skip(int count) throws ConversionException, SQLException {
        for (int i = 0; i < count; i++)
            readByte();
    }

    public int readChunkLength() throws ConversionException, SQLException {
        chunkLength = readInt();
        return chunkLength;
    }

    /** Reads the next LOB data packet up to its data. */
    public void readChunkHeader() throws ConversionException, SQLException {
        readPacket();
        readChunkLength();
    }

    public int getChunkStatus() {
        return packetType;
    }

    public int getChunkLength() {
        return chunkLength;
    }

    /** Reads inline chunks into b until the 0 length; more than max bytes is an error. */
    public int readChunkedBytes(byte[] b, int offset, int max) throws ConversionException, SQLException {
        int total = 0;
        for (int n; (n = readChunkLength()) != 0; total += n) {
            if (n < 0 || total + n > max)
                throw new ConversionException(BaseExceptions.IO_ERROR, "LOB chunk of " + n + " bytes exceeds " + max);
            readBytes(b, offset + total, n);
        }
        return total;
    }
}
