package com.zalmeto.aperturedatastudio.jdbc.oracle;

import org.junit.jupiter.api.Test;
import stubs.p016.TnsListener;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static stubs.p016.TnsListener.body;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** CLOB characters read over Net8 and decoded by the locator's charset (2000: UTF-16BE). */
class OracleImplClobTest {

    @Test
    void readsCharsInTheLocatorsCharset() throws Exception {
        byte[] locator = new byte[40];
        locator[32] = 0x07;
        locator[33] = (byte) 0xD0;
        try (TnsListener peer = new TnsListener(0, List.of("ORCL"), List.of())) {
            CompletableFuture<Void> server = peer.run(p -> {
                p.accept();
                ByteBuffer request = ByteBuffer.wrap(TnsListener.payload(p.read()));
                request.position(5);
                assertEquals(2, request.getInt());               // read
                request.position(request.position() + 4 + 40);
                assertEquals(3, request.getLong());              // from char 3
                assertEquals(1, request.get());
                assertEquals(2, request.getLong());              // 2 chars
                p.sendData(body((byte) 14, (byte) 0));
                p.send(3, body(4, new byte[] { 0, 'h', 0, 'i' }));
                p.sendData(body((byte) 4, 0, 0, 2L));
            });
            try (Connection c = DriverManager.getConnection(peer.url("ORCL"))) {
                OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
                OracleImplClob clob = new OracleImplClob(new OracleLOBLocator(locator, true, true, false, impl), impl, null);
                char[] chars = new char[2];
                assertEquals(2, clob.getChars(chars, 0, 3, 2));
                assertEquals("hi", new String(chars));
                server.get(10, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    void aClobSeededFromAStringHasItsLength() throws Exception {
        try (TnsListener peer = new TnsListener(0, List.of("ORCL"), List.of())) {
            CompletableFuture<Void> server = peer.run(p -> {
                p.accept();
                p.read();                                        // create
                p.sendData(body((byte) 4, 0, 0, 0L));
                p.read();                                        // write
                p.sendData(body((byte) 4, 0, 0, 3L));
            });
            try (Connection c = DriverManager.getConnection(peer.url("ORCL"))) {
                OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
                OracleImplClob clob = new OracleImplClob(new OracleImplStatement(impl), null, 2000, false, "abc", null);
                server.get(10, TimeUnit.SECONDS);
                assertEquals(3, clob.length());
            }
        }
    }

    @Test
    void truncateDropsTheCharsTheLocatorCarried() throws Exception {
        // a locator carrying "abcd" (UTF-16BE): 1 at byte 101, the byte count at 94 and 95
        byte[] inline = new byte[110];
        inline[32] = 0x07;
        inline[33] = (byte) 0xD0;
        inline[95] = 8;
        inline[101] = 1;
        System.arraycopy(new byte[] { 0, 'a', 0, 'b', 0, 'c', 0, 'd' }, 0, inline, 102, 8);
        byte[] truncated = Arrays.copyOf(inline, 110);
        truncated[101] = 0;
        try (TnsListener peer = new TnsListener(0, List.of("ORCL"), List.of())) {
            CompletableFuture<Void> server = peer.run(p -> {
                p.accept();
                p.read();                                        // truncate
                p.sendData(body((byte) 4, 0, truncated.length, truncated, 2L));
                p.read();                                        // length
                p.sendData(body((byte) 4, 0, 0, 2L));
            });
            try (Connection c = DriverManager.getConnection(peer.url("ORCL"))) {
                OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
                impl.nationalCharsetId = 2000;
                OracleImplClob clob = new OracleImplClob(new OracleLOBLocator(inline, true, true, false, impl), impl, null);
                assertEquals(4, clob.length());
                clob.truncate(2);
                assertEquals(2, clob.length());
                server.get(10, TimeUnit.SECONDS);
            }
        }
    }
}
