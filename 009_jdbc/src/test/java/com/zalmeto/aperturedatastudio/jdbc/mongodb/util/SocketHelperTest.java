package com.zalmeto.aperturedatastudio.jdbc.mongodb.util;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnectionProperties;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The connection's socket through an HTTP proxy (ProxyHost/ProxyPort/ProxyUser/ProxyPassword as
 * SocketConnection sets them): the tunnel request with basic credentials, and a refused tunnel.
 */
class SocketHelperTest {

    /** A one-shot proxy on this machine that answers the CONNECT header with status and returns it. */
    private static CompletableFuture<String> proxy(ServerSocket server, String status) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = server.accept()) {
                InputStream in = s.getInputStream();
                ByteArrayOutputStream header = new ByteArrayOutputStream();
                while (!header.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                    header.write(in.read());
                }
                OutputStream out = s.getOutputStream();
                out.write(("HTTP/1.1 " + status + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write('!');
                out.flush();
                return header.toString(StandardCharsets.ISO_8859_1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static BaseConnectionProperties props(int proxyPort) {
        BaseConnectionProperties props = new BaseConnectionProperties();
        props.putOption("ProxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        props.putOption("ProxyPort", Integer.toString(proxyPort));
        props.putOption("ProxyUser", "scott");
        props.putOption("ProxyPassword", "tiger");
        return props;
    }

    @Test
    void tunnelsThroughProxyWithCredentials() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> seen = proxy(server, "200 Connection established");
            try (Socket socket = SocketHelper.createSocket("mongo.example", 27017, props(server.getLocalPort()))) {
                assertEquals('!', socket.getInputStream().read());
            }
            String header = seen.get();
            assertTrue(header.startsWith("CONNECT mongo.example:27017 HTTP/1.1\r\n"), header);
            assertTrue(header.contains("Proxy-Authorization: Basic c2NvdHQ6dGlnZXI=\r\n"), header);
        }
    }

    @Test
    void refusedTunnelIsALostConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            proxy(server, "407 Proxy Authentication Required");
            LoadException e = assertThrows(LoadException.class,
                    () -> SocketHelper.createSocket("mongo.example", 27017, props(server.getLocalPort())));
            assertTrue(e.isConnectionLost());
            assertTrue(e.getMessage().contains("407"), e.getMessage());
        }
    }
}
