package com.zalmeto.aperturedatastudio.jdbc.jira.snoop;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertTrue;

class SnoopTest
{
    /** Traffic through the snoop streams reaches the peer and is dumped, sent then received. */
    @Test
    void recordsBothDirectionsOfAnHttpExchange() throws Exception
    {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        byte[] json = "[{\"id\":\"summary\"}]".getBytes(StandardCharsets.UTF_8);
        server.createContext("/rest/api/2/field", x -> {
            x.sendResponseHeaders(200, json.length);
            x.getResponseBody().write(json);
            x.close();
        });
        server.start();
        ByteArrayOutputStream dump = new ByteArrayOutputStream();
        try (Socket s = new Socket("localhost", server.getAddress().getPort()))
        {
            Snoop snoop = new Snoop(s.getInputStream(), s.getOutputStream(), new PrintStream(dump, true, "UTF-8"));
            OutputStream out = snoop.getOutputStream();
            out.write("GET /rest/api/2/field HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            InputStream in = snoop.getInputStream();
            String response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(response.endsWith("[{\"id\":\"summary\"}]"), response);
        }
        finally
        {
            server.stop(0);
        }
        String text = dump.toString("UTF-8");
        assertTrue(text.indexOf(">>> sent") < text.indexOf("<<< received"), text);
        assertTrue(text.contains("47 45 54 20"), text);
        assertTrue(text.indexOf("48 54 54 50 2f 31 2e 31 20 32 30 30") > text.indexOf("<<< received"), text);
    }
}
