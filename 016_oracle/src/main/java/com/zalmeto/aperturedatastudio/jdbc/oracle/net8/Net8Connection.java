package com.zalmeto.aperturedatastudio.jdbc.oracle.net8;

import com.zalmeto.aperturedatastudio.jdbc.oracle.OracleImplConnection;
import com.zalmeto.aperturedatastudio.jdbc.oracle.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One TCP connection speaking TNS: CONNECT is answered by ACCEPT (2), REFUSE (4), REDIRECT (5) or
 * RESEND (11).
 */
public class Net8Connection {
    public static final int REFUSED = 1021;
    public static final int LISTENER_REFUSED = 1023;
    private static final Pattern ERR = Pattern.compile("\\(ERR=(\\d+)\\)");

    public final BaseExceptions exceptions;
    public Socket socket;
    public int packetSize = 8192;
    public boolean shortLengthHeader = true;
    public boolean breakSent;
    public OracleImplConnection implConn;
    private PacketReader reader;
    private PacketWriter writer;

    public Net8Connection(BaseExceptions exceptions) {
        this.exceptions = exceptions;
    }

    /** Connects and sends CONNECT with the descriptor until the server accepts or refuses it. */
    public void open(String host, int port, String descriptor) throws SQLException {
        try {
            socket = new Socket(host, port);
            reader = new PacketReader(socket.getInputStream(), this);
            writer = new PacketWriter(socket.getOutputStream(), this);
        } catch (IOException e) {
            throw exceptions.wrapIOException(e);
        }
        ConnectPacket connect = new ConnectPacket(this, descriptor, false);
        int type;
        do {
            connect.send();
            type = connect.getResponseType();
        } while (type == 11);
        if (type == 4) {
            // REFUSE: two reason bytes, then the length of the listener's text and the text, whose
            // ERR is the listener's error number
            int length = ((connect.getByte(10) & 0xFF) << 8) | (connect.getByte(11) & 0xFF);
            String reason = new String(reader.data, 12, length, StandardCharsets.ISO_8859_1);
            Matcher err = ERR.matcher(reason);
            close();
            throw exceptions.createException(LISTENER_REFUSED, new String[] { reason }, "08001",
                    err.find() ? Integer.parseInt(err.group(1)) : 0);
        }
        if (type != 2) {
            close();
            throw exceptions.createException(REFUSED, new String[] { Integer.toString(type) }, "08001", 0);
        }
        // the session reads from a reader that starts after the ACCEPT packet
        try {
            reader = new PacketReader(socket.getInputStream(), this);
        } catch (IOException e) {
            throw exceptions.wrapIOException(e);
        }
    }

    public PacketReader getReader() {
        return reader;
    }

    public PacketWriter getWriter() {
        return writer;
    }

    public void startPacket(int type) throws ConversionException {
        writer.beginPacket(type);
    }

    /** The server broke off the operation: what was being written is no longer wanted. */
    public void onMarker() {
        writer.discard();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }
}
