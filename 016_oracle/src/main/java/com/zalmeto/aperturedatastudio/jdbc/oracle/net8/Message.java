package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.sql.SQLException;

/**
 * A two-task message: its type byte is written by the session, the body by write; read takes the
 * reply that belongs to it.
 */
public abstract class Message {
    public int messageType;

    public abstract void write(PacketWriter writer) throws ConversionException;

    public abstract void read(PacketReader reader) throws ConversionException, SQLException;

    public void readResponse(ResponseReader reader) throws ConversionException, SQLException {
        read(reader.reader);
    }
}
