package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.base.BaseExceptions;
import com.zalmeto.aperturedatastudio.jdbc.oracle.base.NumberBuffer;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Message;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Connection;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8ParameterCall;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Request;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Response;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Session;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.PacketReader;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.CharsetInfo;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.ConversionException;
import com.zalmeto.aperturedatastudio.jdbc.oracle.util.LobBuffer;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;

/**
 * The state of one session with the server over Net8, and the LOB round trip: a request goes out
 * through NSPTDAPacket and readResponse takes the reply. A reply starts with a code byte; 14 means
 * LOB data follows (the next byte is the reader's packetOffset), any other code is followed by the
 * status (Net8Response) and, without error, the request's own reply part.
 */
public class OracleImplConnection {
    /** The connection's shared settings, under the several names the LOB and type code use. */
    public static class Context {
        public final BaseExceptions exceptions;
        public CharsetInfo charset;
        public CharsetInfo encoding;
        public CharsetInfo databaseConverter;
        public CharsetInfo nationalConverter;
        /** Where the low byte of a packet length goes in a packet header. */
        public int packetLengthIndex;
        public int lengthIndex;
        boolean skipChunkCheck;
        OracleImplConnection connection;

        Context(BaseExceptions exceptions) {
            this.exceptions = exceptions;
        }

        public Context getNlsSettings() {
            return this;
        }

        public CharsetInfo getCharset() {
            return charset;
        }

        public OracleImplConnection getConnection() {
            return connection;
        }

        public boolean getLobSetting() {
            return skipChunkCheck;
        }

        public boolean getLocatorOption() {
            return skipChunkCheck;
        }
    }

    public final Context context;
    public final Context connectionInfo;
    public final Context session;
    public final BaseExceptions exceptions;
    public final Net8Connection net8;
    public final Net8Session NSPTDAPacket;
    public Connection connection;

    public int flags;
    public long serverVersion;
    public short databaseCharsetId;
    public short nationalCharsetId;
    public int lobCharsetFlags;
    public CharsetInfo charset;
    public boolean roundTripCharset;
    public int lobChunkSize = 32512;
    public boolean rawLobWrite;
    public boolean attributeModeWrite;
    public byte[] lobPacketHeader;
    public byte[] lobWriteHeader;
    public byte[] readBuffer = new byte[1024];
    public ZoneId timeZone = ZoneId.systemDefault();

    public boolean pendingCall;
    public Message pendingMessage;
    public boolean pendingAction;

    private final Net8Request request = new Net8Request();
    private final Net8Response response = new Net8Response();
    private char[] charBuffer;
    private byte[] transferBuffer;

    public OracleImplConnection(Net8Connection net8, BaseExceptions exceptions) {
        this.net8 = net8;
        this.exceptions = exceptions;
        context = connectionInfo = session = new Context(exceptions);
        context.connection = this;
        charset = context.charset = context.encoding = context.databaseConverter =
                new CharsetInfo(StandardCharsets.UTF_8, 1);
        context.nationalConverter = new CharsetInfo(StandardCharsets.UTF_16BE, 2);
        context.packetLengthIndex = context.lengthIndex = net8.shortLengthHeader ? 1 : 3;
        net8.implConn = this;
        NSPTDAPacket = new Net8Session(net8);
    }

    public Net8Request getRequest() {
        return request;
    }

    public Net8Request getLobRequest() {
        return request;
    }

    public Net8Response getResponse() {
        return response;
    }

    public Net8Response getLobResponse() {
        return response;
    }

    public Net8ParameterCall getParameterCall(int messageType) {
        return new Net8ParameterCall(messageType);
    }

    public Net8ParameterCall newParameterCall(int messageType) {
        return new Net8ParameterCall(messageType);
    }

    public int readResponse(Net8Request request, Net8Response response) throws SQLException {
        try {
            PacketReader r = NSPTDAPacket.input;
            int code = r.readByte();
            if (code == 14) {
                r.packetOffset = r.pendingSkip = r.readByte();
                return code;
            }
            response.read(r);
            if (response.errorCode == 0)
                NSPTDAPacket.receiveMessage(request);
            return code;
        } catch (ConversionException e) {
            throw exceptions.toSQLException(e);
        }
    }

    public int receiveResponse(Net8Request request, Net8Response response) throws SQLException {
        return readResponse(request, response);
    }

    public CharsetInfo getCharsetConverter() {
        return charset;
    }

    public char[] getCharBuffer() {
        if (charBuffer == null)
            charBuffer = new char[lobChunkSize];
        return charBuffer;
    }

    public byte[] getTransferBuffer() {
        if (transferBuffer == null)
            transferBuffer = new byte[lobChunkSize];
        return transferBuffer;
    }

    /** A LOB is done with its locator: a temporary LOB is freed on the server. */
    public void freeLobBuffer(LobBuffer buffer) {
        if (buffer.length > 7 && buffer.data[7] == (byte) 0x80)
            OracleLOBLocator.freeTemporary(Arrays.copyOf(buffer.data, buffer.length), this);
    }

    public void releaseBuffer(LobBuffer buffer) {
        freeLobBuffer(buffer);
    }

    /** Sends the call queued in pendingMessage ahead of the end of the operation. */
    public void sendPendingCall() throws SQLException {
        Message m = pendingMessage;
        pendingCall = false;
        pendingMessage = null;
        if (m != null)
            NSPTDAPacket.sendMessage(m);
    }

    /** The deferred action is the close of the cursors queued on the session. */
    public void runPendingAction() throws SQLException {
        NSPTDAPacket.sendClose();
    }

    /** A timestamp of the session time zone as UTC. */
    public NumberBuffer toTimeZoneTimestamp(NumberBuffer local) {
        return new NumberBuffer(local.toLocalDateTime().atZone(timeZone)
                .withZoneSameInstant(ZoneOffset.UTC).toLocalDateTime());
    }

    public NumberBuffer toLocalTimestamp(NumberBuffer local) {
        return toTimeZoneTimestamp(local);
    }

    private ZoneOffset currentOffset() {
        return timeZone.getRules().getOffset(java.time.Instant.now());
    }

    public int getTimeZoneHourOffset() {
        return currentOffset().getTotalSeconds() / 3600;
    }

    public int getTimeZoneMinuteOffset() {
        return currentOffset().getTotalSeconds() / 60 % 60;
    }

    /**
     * Reads "yyyy-mm-dd hh:mm:ss[.f] +hh:mm" (the zone may be left out for the session zone),
     * returns the time as UTC and puts the zone's hours and minutes in zone[0] and zone[1].
     */
    public NumberBuffer parseTimestampWithZone(String text, int[] zone) throws SQLException {
        String s = text.trim();
        int cut = Math.max(s.lastIndexOf('+'), s.lastIndexOf('-'));
        OffsetDateTime t;
        try {
            if (cut > 10) {
                LocalDateTime local = Timestamp.valueOf(s.substring(0, cut).trim()).toLocalDateTime();
                t = local.atOffset(ZoneOffset.of(s.substring(cut).trim()));
            } else {
                t = Timestamp.valueOf(s).toLocalDateTime().atZone(timeZone).toOffsetDateTime();
            }
        } catch (RuntimeException e) {
            throw exceptions.createException(6002, new String[] { text }, "22007", 0);
        }
        int seconds = t.getOffset().getTotalSeconds();
        zone[0] = seconds / 3600;
        zone[1] = seconds / 60 % 60;
        return new NumberBuffer(t.withOffsetSameInstant(ZoneOffset.UTC).toLocalDateTime());
    }

    /** Sends the close message and ends the connection. */
    public void close() throws SQLException {
        try {
            NSPTDAPacket.sendClose();
            NSPTDAPacket.flush();
        } finally {
            net8.close();
        }
    }
}
