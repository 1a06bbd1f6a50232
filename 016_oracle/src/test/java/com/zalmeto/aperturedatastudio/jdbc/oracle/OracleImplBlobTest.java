package com.zalmeto.aperturedatastudio.jdbc.oracle;

import org.junit.jupiter.api.Test;
import stubs.p016.TnsListener;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static stubs.p016.TnsListener.body;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** BLOB length, read and trim through the LOB locator over Net8. */
class OracleImplBlobTest {
    static final byte[] LOCATOR = { 0, 84, 0, 0, 0, 0, 0, 0, 9, 9 };

    /** Checks a LOB request packet and returns its operation code. */
    static int operationOf(byte[] packet) {
        ByteBuffer b = ByteBuffer.wrap(TnsListener.payload(packet));
        assertEquals(6, packet[4]);
        b.getShort();                   // data flags
        assertEquals(3, b.get());       // function call
        assertEquals(96, b.get());      // LOB operation
        b.get();                        // sequence
        int operation = b.getInt();
        byte[] locator = new byte[b.getInt()];
        b.get(locator);
        assertArrayEquals(LOCATOR, locator);
        return operation;
    }

    /** The closing reply: no error, no new locator, the amount. */
    static byte[] done(long amount) throws Exception {
        return body((byte) 4, 0, 0, amount);
    }

    @Test
    void readsLengthAndDataFromTheServer() throws Exception {
        try (TnsListener peer = new TnsListener(0, List.of("ORCL"), List.of())) {
            CompletableFuture<Void> server = peer.run(p -> {
                p.accept();
                assertEquals(1, operationOf(p.read()));
                p.sendData(done(1234));

                assertEquals(2, operationOf(p.read()));
                p.sendData(body((byte) 14, (byte) 0));          // data follows in packets of its own
                p.send(6, body((short) 0, 3, "hel"));
                p.send(3, body(2, "lo"));                       // type 3: the last one
                p.sendData(done(5));
            });
            try (Connection c = DriverManager.getConnection(peer.url("ORCL"))) {
                OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
                OracleImplBlob blob = new OracleImplBlob(new OracleLOBLocator(LOCATOR, true, false, false, impl), impl);
                assertEquals(1234, blob.length());
                assertEquals(1234, blob.length());              // cached: no second request

                byte[] buffer = new byte[7];
                assertEquals(5, blob.read(buffer, 1, 1, 5));
                assertEquals("hello", new String(buffer, 1, 5, "US-ASCII"));
                server.get(10, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    void serverErrorsAndTemporaryTruncateFail() throws Exception {
        try (TnsListener peer = new TnsListener(0, List.of("ORCL"), List.of())) {
            CompletableFuture<Void> server = peer.run(p -> {
                p.accept();
                assertEquals(32, operationOf(p.read()));
                p.sendData(body((byte) 4, 22275, (short) 5, "HY000", (short) 4, "gone"));
            });
            try (Connection c = DriverManager.getConnection(peer.url("ORCL"))) {
                OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
                OracleLOBLocator locator = new OracleLOBLocator(LOCATOR, true, false, false, impl);

                SQLException e = assertThrows(SQLException.class, () -> new OracleImplBlob(locator, impl).truncate(3));
                assertEquals(22275, e.getErrorCode());
                assertEquals("HY000", e.getSQLState());
                assertTrue(e.getMessage().contains("gone"));
                server.get(10, TimeUnit.SECONDS);

                // a temporary LOB is refused before anything is sent
                OracleImplBlob temporary = new OracleImplBlob(locator, impl, true, null);
                SQLException t = assertThrows(SQLException.class, () -> temporary.truncate(3));
                assertEquals("S1000", t.getSQLState());
            }
        }
    }

    @Test
    void readsFromTheCacheOfTheFetchedValue() throws Exception {
        try (TnsListener peer = new TnsListener(0, List.of("ORCL"), List.of())) {
            CompletableFuture<Void> server = peer.run(TnsListener.Peer::accept);
            try (Connection c = DriverManager.getConnection(peer.url("ORCL"))) {
                server.get(10, TimeUnit.SECONDS);
                OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
                OracleDataBlob fetched = new OracleDataBlob();
                fetched.lobLength = 4;
                fetched.cachedLength = 4;
                fetched.cachedData = new byte[] { 1, 2, 3, 4 };
                OracleImplBlob blob = new OracleImplBlob(new OracleLOBLocator(LOCATOR, true, false, false, impl), impl,
                        false, fetched);
                byte[] buffer = new byte[2];
                assertEquals(2, blob.read(buffer, 0, 2, 2));
                assertArrayEquals(new byte[] { 2, 3 }, buffer);
                assertEquals(4, blob.length());
            }
        }
    }

    @Test
    void aLocatorTooShortForAChunkSizeHasNone() throws Exception {
        try (TnsListener peer = new TnsListener(0, List.of("ORCL"), List.of())) {
            CompletableFuture<Void> server = peer.run(TnsListener.Peer::accept);
            try (Connection c = DriverManager.getConnection(peer.url("ORCL"))) {
                server.get(10, TimeUnit.SECONDS);
                OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
                OracleDataBlob fetched = new OracleDataBlob();
                fetched.lobLength = 4;
                OracleImplBlob blob = new OracleImplBlob(
                        new OracleLOBLocator(Arrays.copyOf(LOCATOR, 90), true, false, false, impl), impl, false, fetched);
                assertEquals(4, blob.length());
            }
        }
    }
}
