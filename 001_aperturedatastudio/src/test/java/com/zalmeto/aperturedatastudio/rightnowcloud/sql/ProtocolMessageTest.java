package com.zalmeto.aperturedatastudio.rightnowcloud.sql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.ReplyWriter;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RequestReader;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RowInput;
import com.zalmeto.aperturedatastudio.rightnowcloud.sql.rowio.RowOutput;

import java.io.IOException;
import java.util.Arrays;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/** The request/reply codec of the in-process protocol between the JDBC front end and the engine. */
class ProtocolMessageTest {

    final GregorianCalendar calendar = new GregorianCalendar();

    /** An error reply has the layout of the fixed reply JniCommunicator sends when writing fails. */
    @Test
    void errorReplyHasTheLayoutOfTheFixedAbortReply() {
        byte[] abort = new byte[37];
        abort[3] = 37;
        abort[7] = 2;
        abort[19] = 5;
        System.arraycopy("ABORT".getBytes(), 0, abort, 20, 5);

        ReplyWriter out = new ReplyWriter(new byte[16], calendar);
        new ProtocolMessage(new Exception("ABORT"), null).write(out);

        assertEquals(37, out.size());
        assertArrayEquals(abort, Arrays.copyOf(out.toByteArray(), out.size()));
    }

    /** A connect request is read; its properties start at byte 20, where the log masks them. */
    @Test
    void connectRequestIsReadAndItsPropertiesStartWhereTheLogMasksThem() throws IOException {
        ReplyWriter out = new ReplyWriter(new byte[16], calendar);
        out.writeInt(ProtocolMessage.CONNECT);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(1);
        out.writeString("user=u;password=secret;");
        out.writeString("loginurl=http://h/");
        out.writeString("db");
        out.writeInt(100);
        out.writeInt(500);
        byte[] bytes = out.toByteArray();

        assertEquals("user=u;password=secret;".length(), JniCommunicatorLayout.intAt(bytes, 20));
        ProtocolMessage request = new ProtocolMessage(new RequestReader(bytes, 4, out.size() - 4, calendar));
        assertEquals(17, request.type);
        assertEquals("user=u;password=secret;", request.getProperties());
        assertEquals("loginurl=http://h/", request.getSql());
        assertEquals("db", request.name);
        assertEquals(1, request.getAutoCommit());
        assertEquals(100, request.getFetchSize());
        assertEquals(500, request.getMaxRows());
    }

    /** Parameter values keep their types through an execute request. */
    @Test
    void executeRequestCarriesTypedParameters() throws IOException {
        ReplyWriter out = new ReplyWriter(null, calendar);
        out.writeInt(ProtocolMessage.EXECUTE);
        out.writeInt(42);
        out.writeInt(7);
        out.writeInt(50);
        out.writeInt(0);
        out.writeValues(new Object[] { "a'b", 12, 3000000000L, null, java.sql.Date.valueOf("2020-02-29") });
        byte[] bytes = out.toByteArray();

        ProtocolMessage request = new ProtocolMessage(new RequestReader(bytes, 4, out.size() - 4, calendar));
        assertEquals(42, request.getStatementId());
        assertEquals(7, request.handle);
        assertEquals(50, request.getChunkSize());
        assertArrayEquals(new Object[] { "a'b", 12, 3000000000L, null, java.sql.Date.valueOf("2020-02-29") }, request.getParams());
    }

    /** The values of a cached row, a text longer than 65535 bytes too, come back as written, with their types. */
    @Test
    void cachedRowValuesComeBackAsWritten() throws IOException {
        Object[] values = { 12, 3000000000L, "x".repeat(70000) };
        RowOutput out = new RowOutput();
        out.writeRow(values, null);
        byte[] bytes = out.toByteArray();

        assertArrayEquals(values, new RowInput(bytes, 0, bytes.length).readValues(3));
    }

    @Test
    void truncatedOrUnknownRequestIsRefused() {
        ReplyWriter out = new ReplyWriter(null, calendar);
        out.writeInt(ProtocolMessage.EXEC_DIRECT);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(100);
        byte[] bytes = out.toByteArray();
        assertThrows(IOException.class, () -> new ProtocolMessage(new RequestReader(bytes, 4, out.size() - 4, calendar)));

        ReplyWriter unknown = new ReplyWriter(null, calendar);
        unknown.writeInt(99);
        unknown.writeInt(0);
        unknown.writeInt(0);
        byte[] other = unknown.toByteArray();
        assertThrows(IOException.class, () -> new ProtocolMessage(new RequestReader(other, 4, unknown.size() - 4, calendar)));
    }

    /** Reads the big-endian int the way JniCommunicator.extractInt does. */
    static class JniCommunicatorLayout {
        static int intAt(byte[] b, int pos) {
            return ((b[pos] & 0xFF) << 24) + ((b[pos + 1] & 0xFF) << 16) + ((b[pos + 2] & 0xFF) << 8) + (b[pos + 3] & 0xFF);
        }
    }
}
