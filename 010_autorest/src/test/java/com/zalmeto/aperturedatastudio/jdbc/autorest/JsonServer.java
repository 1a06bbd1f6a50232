package com.zalmeto.aperturedatastudio.jdbc.autorest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Test-only in-process HTTP service answering JSON; records each request as
 * "METHOD path|header kmauthtoken|body".
 */
public class JsonServer implements AutoCloseable
{
    public final List<String> requests = new ArrayList<>();
    private final HttpServer server;

    /**
     * @param answer maps a request to {status, body}
     */
    public JsonServer(Function<HttpExchange, Object[]> answer) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (requests)
            {
                requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + "|" + ex.getRequestHeaders().getFirst("kmauthtoken") + "|" + body);
            }
            Object[] a = answer.apply(ex);
            byte[] out = a[1].toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders((Integer) a[0], out.length == 0 ? -1 : out.length);
            try (OutputStream os = ex.getResponseBody())
            {
                os.write(out);
            }
        });
        server.start();
    }

    public String base()
    {
        return "http://localhost:" + server.getAddress().getPort();
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
