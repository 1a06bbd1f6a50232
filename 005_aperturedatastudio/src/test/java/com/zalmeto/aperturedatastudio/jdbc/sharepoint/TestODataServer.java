package com.zalmeto.aperturedatastudio.jdbc.sharepoint;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An in-process HTTP server that answers "METHOD path" with a fixed reply and records requests. */
final class TestODataServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, String[]> replies = new HashMap<>();
    final List<String> requests = new ArrayList<>();
    final List<String> bodies = new ArrayList<>();

    TestODataServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String key = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            byte[] in;
            try (InputStream body = exchange.getRequestBody()) {
                in = body.readAllBytes();
            }
            synchronized (this) {
                requests.add(key);
                bodies.add(new String(in, StandardCharsets.UTF_8));
            }
            String[] reply = replies.get(key);
            if (reply == null) {
                reply = new String[] {"404", "text/plain", "not found"};
            }
            byte[] out = reply[2].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", reply[1]);
            if (reply.length > 3) {
                exchange.getResponseHeaders().add("Location", reply[3]);
            }
            int status = Integer.parseInt(reply[0]);
            exchange.sendResponseHeaders(status, status == 204 ? -1 : out.length);
            if (status != 204) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The root URL of the server. */
    String url() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    TestODataServer reply(String methodAndPath, int status, String contentType, String body) {
        replies.put(methodAndPath, new String[] {Integer.toString(status), contentType, body});
        return this;
    }

    TestODataServer replyFromResource(String methodAndPath, String resource) throws IOException {
        try (InputStream in = TestODataServer.class.getResourceAsStream(resource)) {
            return reply(methodAndPath, 200, "application/xml", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
