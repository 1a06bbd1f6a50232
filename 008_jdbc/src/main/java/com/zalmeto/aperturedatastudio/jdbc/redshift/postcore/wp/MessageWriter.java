package com.zalmeto.aperturedatastudio.jdbc.redshift.postcore.wp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * The PostgreSQL v3 protocol stream of one connection. Front-end messages are gathered with
 * startMessage and sent by flush; back-end messages are read one at a time with readMessageType,
 * after which the body of that message is read with the read methods. An ErrorResponse is thrown
 * by readMessageType; the rest of its response is skipped by the next flush.
 */
public class MessageWriter
{
    private final DataInputStream in;
    private final OutputStream out;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private FrontendMessage current;
    private byte[] body = new byte[0];
    private int pos;
    private boolean awaitingReady;
    private SQLWarning warnings;
    private byte lastType;

    public MessageWriter(InputStream in, OutputStream out)
    {
        this.in = new DataInputStream(in);
        this.out = out;
    }

    /** Starts a new message of the given type in the pending batch. */
    public FrontendMessage startMessage(char type)
    {
        closeCurrent();
        current = new FrontendMessage(this, type);
        return current;
    }

    void append(char type, byte[] data)
    {
        pending.write(type);
        pending.write(data.length + 4 >>> 24);
        pending.write(data.length + 4 >>> 16);
        pending.write(data.length + 4 >>> 8);
        pending.write(data.length + 4);
        pending.write(data, 0, data.length);
    }

    private void closeCurrent()
    {
        if (current != null) {
            current.finish();
            current = null;
        }
    }

    /** Writes raw bytes (the startup packet has no type byte); the server answers up to ReadyForQuery. */
    public void writeRaw(byte[] data) throws SQLException
    {
        try {
            out.write(data);
            out.flush();
            awaitingReady = true;
        } catch (IOException e) {
            throw new SQLException("Communication failure: " + e.getMessage(), "08S01", e);
        }
    }

    /**
     * Sends the pending batch. A response of an earlier batch that was not read up to its
     * ReadyForQuery is skipped first, so that the next response read belongs to this batch.
     */
    public void flush() throws SQLException
    {
        while (awaitingReady) {
            readNext();
        }
        send();
        awaitingReady = true;
    }

    /** Sends the pending batch within an exchange that is still going on, such as authentication. */
    public void send() throws SQLException
    {
        closeCurrent();
        try {
            pending.writeTo(out);
            pending.reset();
            out.flush();
        } catch (IOException e) {
            throw new SQLException("Communication failure: " + e.getMessage(), "08S01", e);
        }
    }

    /**
     * Reads the next back-end message and returns its type; its body is then read with the read
     * methods. An ErrorResponse is thrown as an SQLException.
     */
    public byte readMessageType() throws SQLException
    {
        byte type = readNext();
        if (type == 'E') throw toException();
        return type;
    }

    private byte readNext() throws SQLException
    {
        try {
            byte type = in.readByte();
            int length = in.readInt();
            body = new byte[length - 4];
            in.readFully(body);
            pos = 0;
            if (type == 'Z') awaitingReady = false;
            lastType = type;
            return type;
        } catch (IOException e) {
            throw new SQLException("Communication failure: " + e.getMessage(), "08S01", e);
        }
    }

    public int readInt()
    {
        int v = ((body[pos] & 255) << 24) | ((body[pos + 1] & 255) << 16) | ((body[pos + 2] & 255) << 8) | (body[pos + 3] & 255);
        pos += 4;
        return v;
    }

    public int readShort()
    {
        int v = ((body[pos] & 255) << 8) | (body[pos + 1] & 255);
        pos += 2;
        return (short) v;
    }

    public byte readByte()
    {
        return body[pos++];
    }

    public byte[] readBytes(int n)
    {
        byte[] b = new byte[n];
        System.arraycopy(body, pos, b, 0, n);
        pos += n;
        return b;
    }

    /** Reads a NUL-terminated UTF-8 string. */
    public String readString()
    {
        int end = pos;
        while (body[end] != 0) end++;
        String s = new String(body, pos, end - pos, StandardCharsets.UTF_8);
        pos = end + 1;
        return s;
    }

    /** The whole body of the message just read. */
    public byte[] getBody()
    {
        return body;
    }

    /**
     * Handles the message just read and every later one up to ReadyForQuery: notices become
     * warnings, an ErrorResponse is thrown by readMessageType.
     */
    public void handleResponse() throws SQLException
    {
        for (byte type = lastType; type != 'Z'; type = readMessageType()) {
            if (type == 'N') addWarning(toException());
        }
    }


    /** Turns the fields of an ErrorResponse or NoticeResponse body into an exception. */
    public SQLException toException()
    {
        String state = null, message = null, detail = null;
        pos = 0;
        for (byte field = readByte(); field != 0; field = readByte()) {
            String value = readString();
            if (field == 'C') state = value;
            else if (field == 'M') message = value;
            else if (field == 'D') detail = value;
        }
        return new SQLException(detail == null ? message : message + " (" + detail + ")", state);
    }

    public void addWarning(SQLException e)
    {
        SQLWarning w = new SQLWarning(e.getMessage(), e.getSQLState());
        if (warnings == null) warnings = w; else warnings.setNextWarning(w);
    }

    public SQLWarning getWarnings()
    {
        return warnings;
    }

    public void clearWarnings()
    {
        warnings = null;
    }
}
