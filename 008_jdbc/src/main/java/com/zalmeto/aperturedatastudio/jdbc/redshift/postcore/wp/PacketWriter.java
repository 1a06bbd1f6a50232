package com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.wp;

import com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.BaseConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.zip.GZIPOutputStream;

/**
 * A buffer of data of a connection that is sent elsewhere than its socket, gzip-compressed when asked.
 */
public class PacketWriter
{
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final OutputStream out;

    public PacketWriter(BaseConnection connection, boolean compress) throws SQLException
    {
        try {
            out = compress ? new GZIPOutputStream(buffer) : buffer;
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    public void write(String text) throws SQLException
    {
        write(text.getBytes(StandardCharsets.UTF_8));
    }

    public void write(byte[] data) throws SQLException
    {
        try {
            out.write(data);
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
    }

    /** Ends the data (and the compression) and returns all bytes written. */
    public byte[] getData() throws SQLException
    {
        try {
            out.close();
        } catch (IOException e) {
            throw new SQLException(e.getMessage(), "HY000", e);
        }
        return buffer.toByteArray();
    }
}
