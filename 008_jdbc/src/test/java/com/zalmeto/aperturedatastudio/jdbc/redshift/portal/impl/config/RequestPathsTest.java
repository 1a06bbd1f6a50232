package com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.config;

import com.ddtek.portal.api.Caller;
import com.zalmeto.aperturedatastudio.jdbc.redshift.RedshiftDriver;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The embedded HTTP server: HttpRequestHandler threads serve /ping and /quit ends the server.
 */
class RequestPathsTest
{
    private static String post(int port, String path, String body) throws Exception
    {
        try (Socket socket = new Socket("localhost", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("POST " + path + " HTTP/1.1\r\nHost: localhost\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void servesPingUntilQuit() throws Exception
    {
        RequestPaths server = new RequestPaths(new RedshiftDriver(), Caller.JDBC, new JSONObject(), 0, 60);
        int port = server.getPort();
        Thread serving = new Thread(() -> {
            try {
                server.serve();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        serving.start();
        String ping = post(port, "/ping", "a=1");
        assertTrue(ping.startsWith("HTTP/1.1 200"), ping);
        assertTrue(ping.endsWith("{\"success\":true}"), ping);
        String changed = post(port, "/changeTimeout", "timeout=30");
        assertTrue(changed.endsWith("\"timeout\":30}"), changed);
        assertTrue(post(port, "/quit", "a=1").startsWith("HTTP/1.1 200"));
        serving.join(5000);
        assertFalse(serving.isAlive());
    }

    @Test
    void memoryMonitorEndsBeforeItGivesThePeak()
    {
        MemoryMonitor monitor = new MemoryMonitor();
        assertTrue(monitor.startMonitor());
        monitor.reset();
        monitor.stopAndGetPeak();
        assertFalse(monitor.isAlive());
    }
}
