package com.zalmeto.aperturedatastudio.jdbc.oracle;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 1: connect (CONNECT/ACCEPT, then the session) through the driver registered with DriverManager. */
class OracleDriverTest {

    @Test
    void connectsOnAcceptAndSendsCloseOnClose() throws Exception {
        try (TnsPeer peer = new TnsPeer()) {
            CompletableFuture<Void> server = peer.run(p -> {
                byte[] connect = p.read();
                assertEquals(1, connect[4]);
                String text = new String(connect, StandardCharsets.ISO_8859_1);
                String descriptor = text.substring(text.indexOf("(DESCRIPTION="));
                assertTrue(descriptor.contains("(SERVICE_NAME=ORCL)"));
                // the descriptor's length is written before it, 16 bytes into the payload
                byte[] payload = TnsPeer.payload(connect);
                assertEquals(descriptor.length(), ((payload[16] & 0xFF) << 8) | (payload[17] & 0xFF));
                p.send(2, new byte[] { 1, 57, 0, 0 });

                byte[] close = p.read();
                assertEquals(6, close[4]);
                assertArrayEquals(new byte[] { 0, 0, 19 }, TnsPeer.payload(close));
            });
            Connection c = DriverManager.getConnection(peer.url());
            assertTrue(c.unwrap(OracleImplConnection.class).NSPTDAPacket != null);
            c.close();
            assertTrue(c.isClosed());
            server.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void resendsConnectOnResendAndFailsOnRefuse() throws Exception {
        try (TnsPeer peer = new TnsPeer()) {
            AtomicInteger connects = new AtomicInteger();
            CompletableFuture<Void> server = peer.run(p -> {
                p.read();
                connects.incrementAndGet();
                p.send(11, new byte[0]);
                p.read();
                connects.incrementAndGet();
                p.send(4, new byte[] { 0, 0 });
            });
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(peer.url()));
            assertEquals("08001", e.getSQLState());
            server.get(10, TimeUnit.SECONDS);
            assertEquals(2, connects.get());
        }
    }
}
