/*
 * Builds and sends the session's first packet, type 1, carrying the packet size, the buffer limit
 * and the service name, then reads one reply into the session reader. The largeSdu flag fixed at
 * construction selects between two fixed byte layouts and decides whether the sizes are also
 * repeated as 32-bit values. After send, callers inspect the reply through getResponseType and
 * getByte, which both read from the same PacketReader.
 */
package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.sql.SQLException;

public class ConnectPacket {
    private static String footprint = "$Revision$";
    Net8Connection session;
    String serviceName;
    PacketReader reader;
    PacketWriter writer;
    int packetSize;
    int maxBufferSize;
    int protocolVersion;

    /**
     * Fixed bytes for the large layout, written unchanged; the short layout uses the pair below.
     */
    static final byte[] connectPrefixLong = { 1, 59, 1, 44, 12, 65 };
    static final byte[] connectBodyLong = { 70, 0, 0, 0, 0, -127, -127, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    static final byte[] connectPrefixShort = { 1, 57, 1, 44, 0, 0 };
    static final byte[] connectBodyShort = { 58, 0, 0, 2, 0, 97, 97, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    
    /**
     * Fixed at construction: selects the layout and sets maxBufferSize to 2097152 when true and to
     * 32767 when false.
     */
    private boolean largeSdu;

    public ConnectPacket(Net8Connection session, String serviceName, boolean largeSdu) {
        this.session = session;
        this.serviceName = serviceName;
        this.packetSize = this.session.packetSize;
        this.largeSdu = largeSdu;
        this.maxBufferSize = (this.largeSdu) ? 2097152 : 32767;
        this.protocolVersion = 4;
        
        this.reader = this.session.getReader();
        this.writer = this.session.getWriter();
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void send() throws SQLException {
        try {
            session.startPacket(1);
            
            if (largeSdu) {
                writer.writeBytes(connectPrefixLong, 0, connectPrefixLong.length);
            
                // A 16-bit field cannot hold 65535 or more, so -1 is written instead and the real
                // value follows later as an int; with largeSdu the buffer limit 2097152 always
                // takes this path, while a packetSize of 8192 is written as is.
                if (packetSize < 65535) {
                    writer.writeUnsignedShort(packetSize);
                } else {
                    writer.writeUnsignedShort(-1);
                }
    
                if (maxBufferSize < 65535) {
                    writer.writeUnsignedShort(maxBufferSize);
                } else {
                    writer.writeUnsignedShort(-1);
                }
            } else {
                writer.writeBytes(connectPrefixShort, 0, connectPrefixShort.length);
                // In the short layout both sizes are written as unsigned shorts without a range
                // check; maxBufferSize is 32767 here.
                writer.writeUnsignedShort(packetSize);
                writer.writeUnsignedShort(maxBufferSize);
            }
            
            writer.writeByte((byte) -58);
            writer.writeByte((byte) 14);
            
            writer.writeUnsignedShort(0);
            writer.writeByte((byte) 1);
            writer.writeByte((byte) 0);
            
            // The length written is the char count of serviceName.
            writer.writeUnsignedShort(serviceName.length());
            writer.writeByte((byte) 0);
            
            if (largeSdu) {
                writer.writeBytes(connectBodyLong, 0, connectBodyLong.length);
                // Only the large layout repeats both sizes as full ints, followed by a zero int.
                writer.writeInt(packetSize);
                writer.writeInt(maxBufferSize);
                writer.writeInt(0);
            } else {
                writer.writeBytes(connectBodyShort, 0, connectBodyShort.length);
            }
            
            // Names of at most 229 characters are appended to this packet.
            if (serviceName.length() <= 229) {
                writer.writeString(serviceName);
            } else {
                // a long service name goes out in a separate data packet
                writer.flush();
                
                // The first packet was flushed just above, so the name travels in a new type 6
                // packet after a false flag.
                writer.beginPacket(6);
                writer.writeBooleanFlag(false);
                writer.writeString(serviceName);
            }

            // Flushes and then reads one reply packet, which getResponseType and getByte read
            // afterwards.
            writer.flush();
            reader.readPacket();
        } catch (ConversionException conversionException) {
            throw session.exceptions.toSQLException(conversionException);
        }
    }

    public int getResponseType() throws SQLException {
        return reader.getPacketType();
    }

    public void flush() throws SQLException {
    }

    /**
     * Returns byte i of the reader's data buffer, taken from the last packet read.
     */
    public byte getByte(int i) throws SQLException {
        return reader.data[i];
    }
}
