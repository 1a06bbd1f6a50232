package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.ResponseAPI;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.portal.PortalOAuthHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;

/**
 * Listens on the loopback address for the browser coming back from an OAuth login (the redirect
 * URI's port) and hands the callback path to the handler's token step; the page the handler
 * answers is shown in the browser.
 */
public class RedirectListener implements AutoCloseable {

    private final PortalOAuthHandler handler;
    private final int port;
    private HttpServer server;

    public RedirectListener(PortalOAuthHandler handler, int port) {
        this.handler = handler;
        this.port = port;
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        ResponseAPI response = handler.doOAuth2Token(exchange.getRequestURI().toString());
        byte[] body = new byte[0];
        int status = 404;
        if (response != null) {
            status = response.getStatus();
            Object entity = response.getEntity();
            if (entity instanceof byte[]) {
                body = (byte[]) entity;
            } else if (entity != null) {
                body = entity.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            }
            if (response.getMIME() != null) {
                exchange.getResponseHeaders().set("Content-Type", response.getMIME());
            }
            if (response.getHeaders() != null) {
                for (Map.Entry<String, String> h : response.getHeaders().entrySet()) {
                    exchange.getResponseHeaders().set(h.getKey(), h.getValue());
                }
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public int getPort() {
        return server == null ? port : server.getAddress().getPort();
    }

    @Override
    public synchronized void close() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
