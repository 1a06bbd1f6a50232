package com.zalmeto.aperturedatastudio.jdbc.oracle;

import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.BasicProtocolSender;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.Net8Session;
import com.zalmeto.aperturedatastudio.jdbc.oracle.net8.ResponseReader;
import org.junit.jupiter.api.Test;
import stubs.p016.TnsListener;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static stubs.p016.TnsListener.body;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Break and reset markers on both reply readers. */
class Net8SessionTest {
    static final byte[] BREAK = { 1, 0, 1 };
    static final byte[] RESET = { 1, 0, 2 };

    @Test
    void breakIsAnsweredByResetBeforeTheReply() throws Exception {
        try (TnsListener peer = new TnsListener(0, List.of("ORCL"), List.of())) {
            CompletableFuture<Void> server = peer.run(p -> {
                p.accept();
                byte[] sent = p.read();
                assertEquals(12, sent[4]);
                assertArrayEquals(BREAK, TnsListener.payload(sent));
                p.send(12, BREAK);
                p.send(12, RESET);
                byte[] reset = p.read();
                assertEquals(12, reset[4]);
                assertArrayEquals(RESET, TnsListener.payload(reset));
                p.sendData(body((byte) 4, (byte) 64));
            });
            try (Connection c = DriverManager.getConnection(peer.url("ORCL"))) {
                OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
                Net8Session session = impl.NSPTDAPacket;
                session.sendBreakSignal(impl);
                session.receiveResponse();
                assertTrue(session.endOfFetch);
                server.get(10, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    void basicSenderWritesTheResetPacketItself() throws Exception {
        try (TnsListener peer = new TnsListener(0, List.of("ORCL"), List.of())) {
            CompletableFuture<Void> server = peer.run(p -> {
                p.accept();
                p.send(12, RESET);
                assertArrayEquals(new byte[] { 0, 11, 0, 0, 12, 0, 0, 0, 1, 0, 2 }, p.read());
                p.sendData(body((byte) 4, (byte) 0));
            });
            try (Connection c = DriverManager.getConnection(peer.url("ORCL"))) {
                OracleImplConnection impl = c.unwrap(OracleImplConnection.class);
                BasicProtocolSender sender = new BasicProtocolSender(impl.net8, new ResponseReader(impl.NSPTDAPacket.reader));
                sender.receiveResponse();
                assertEquals(false, sender.endOfFetch);
                server.get(10, TimeUnit.SECONDS);
            }
        }
    }
}
