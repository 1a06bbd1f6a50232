package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.sql.SQLException;

/**
 * The reply side as BasicProtocolSender sees it: receive a packet, look at its type, take bytes.
 */
public class ResponseReader {
    final PacketReader reader;

    public ResponseReader(PacketReader reader) {
        this.reader = reader;
    }

    public void receive() throws ConversionException, SQLException {
        reader.readPacket();
    }

    public void receiveNext() throws ConversionException, SQLException {
        reader.readNextPacket();
    }

    public int packetType() {
        return reader.getPacketType();
    }

    public byte nextByte() throws ConversionException, SQLException {
        return reader.readByte();
    }
}
