package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ExceptionFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SessionRegistry;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;

import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the byte-array requests of a broker transport on an engine session in this process. A
 * message is a mode byte, a big-endian length that counts the 5 header bytes, and the content; the
 * answer is the encoded result, or the encoded error when the request fails. Calls on one
 * instance must not overlap: the output buffer, the calendar and the session are reused.
 */
public class BrokerClient {

    /** Mode byte of the engine's connect request, the only request served without a session. */
    private static final int CONNECT_REQUEST = 31;

    private static final int HEADER_LENGTH = 5;

    private final LogBuilder logHandler;
    private final ExceptionFactory errors;
    private final GregorianCalendar calendar = new GregorianCalendar();
    private byte[] outputBuffer = new byte[4096];
    private SqlSession session;

    /** database names the schema-map database; its session id ends the logger name. modulesDir is not used. */
    public BrokerClient(String database, String modulesDir) {
        Logger logger = Logger.getLogger(BrokerClient.class.getName() + "." + SqlSession.sessionIdFor(database));
        this.logHandler = new LogBuilder(logger);
        this.errors = new ExceptionFactory(null, this.logHandler);
    }

    public byte[] execute(byte[] buffer) {
        QueryResult result;
        try {
            int length = buffer == null || buffer.length < HEADER_LENGTH ? -1 : extractInt(buffer, 1);
            if (length < HEADER_LENGTH || length > buffer.length) {
                throw new IOException("Invalid request message length " + length);
            }
            CalendarRowReader reader = new CalendarRowReader(buffer, 1, length - 1, this.calendar);
            QueryResult request = QueryResult.readFromBytes(this.session, null, buffer[0], null, reader, true);
            // Until a connect succeeds there is no session, and the request fails as an error reply.
            result = (buffer[0] & 0xFF) == CONNECT_REQUEST ? connect(request) : this.session.execute(request);
        } catch (Throwable t) {
            this.logHandler.startLogMessage("ProtocolError").addLogPair("message", String.valueOf(t.getMessage()))
                    .log(Level.CONFIG, "BrokerClient.execute");
            result = QueryResult.fromThrowable(t);
        }
        TemporalRowWriter writer = new TemporalRowWriter(this.outputBuffer, this.calendar);
        try {
            result.writeTo(writer, false);
        } catch (IOException e) {
            throw ExceptionFactory.error(e, 458, null);
        }
        // The writer may have grown the buffer; the next request reuses the larger one.
        this.outputBuffer = writer.getBuffer();
        return this.outputBuffer;
    }

    /** The session is replaced only on a successful connect. */
    private QueryResult connect(QueryResult request) {
        QueryResult result = SqlSession.connect(this.logHandler, this.errors, request);
        if (!result.isError()) {
            this.session = SessionRegistry.getSession(result.getSessionId(), result.getDatabaseId());
        }
        return result;
    }

    /** The big-endian int at position..position+3; bytes 00 00 01 02 give 258. */
    public static int extractInt(byte[] buffer, int position) {
        return ((buffer[position] & 0xFF) << 24) + ((buffer[position + 1] & 0xFF) << 16)
                + ((buffer[position + 2] & 0xFF) << 8) + (buffer[position + 3] & 0xFF);
    }
}
