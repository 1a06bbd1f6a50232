package com.zalmeto.aperturedatastudio.jdbc.oracle;

import org.junit.jupiter.api.Test;
import stubs.p016.TnsListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Connect (CONNECT/ACCEPT, RESEND, REFUSE, then the session) through the driver registered with DriverManager. */
class OracleDriverTest {

    @Test
    void connectsOnAcceptAndSendsCloseOnClose() throws Exception {
        try (TnsListener peer = new TnsListener(0, List.of("ORCL"), List.of())) {
            CompletableFuture<Void> server = peer.run(p -> {
                byte[] connect = p.read();
                assertEquals(1, connect[4]);
                String text = new String(connect, StandardCharsets.ISO_8859_1);
                String descriptor = text.substring(text.indexOf("(DESCRIPTION="));
                assertTrue(descriptor.contains("(SERVICE_NAME=ORCL)"));
                // the descriptor's length is written before it, 16 bytes into the payload
                byte[] payload = TnsListener.payload(connect);
                assertEquals(descriptor.length(), ((payload[16] & 0xFF) << 8) | (payload[17] & 0xFF));
                p.send(2, new byte[] { 1, 57, 0, 0 });

                byte[] close = p.read();
                assertEquals(6, close[4]);
                assertArrayEquals(new byte[] { 0, 0, 19 }, TnsListener.payload(close));
            });
            Connection c = DriverManager.getConnection(peer.url("ORCL"));
            assertTrue(c.unwrap(OracleImplConnection.class).NSPTDAPacket != null);
            c.close();
            assertTrue(c.isClosed());
            server.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void resendsConnectOnResendAndGivesTheListenersReasonOnRefuse() throws Exception {
        try (TnsListener listener = new TnsListener(0, List.of("ORCL"), List.of("BUSY"))) {
            new Thread(() -> {
                try {
                    listener.serve();
                } catch (IOException closed) {
                }
            }).start();
            try (Connection c = DriverManager.getConnection(listener.url("BUSY"))) {
                assertTrue(c.unwrap(OracleImplConnection.class).NSPTDAPacket != null);
            }
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(listener.url("NOSUCH")));
            assertEquals("08001", e.getSQLState());
            assertEquals(12514, e.getErrorCode());
            assertTrue(e.getMessage().contains("(ERR=12514)"), e.getMessage());
        }
    }

    @Test
    void aPortThatIsNoNumberIsAnSQLException() {
        SQLException e = assertThrows(SQLException.class,
                () -> DriverManager.getConnection("jdbc:zalmeto:oracle://localhost:x;ServiceName=ORCL"));
        assertEquals("08001", e.getSQLState());
    }
}
