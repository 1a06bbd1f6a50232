package com.zalmeto.aperturedatastudio.jdbc.dynamics365;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A test stand-in for a Dynamics 365 (CRM) Web API on this machine: a token endpoint, the $metadata
 * of an "accounts" entity set, RetrieveAllEntities, a two-page feed of accounts and entity creation.
 * The API answers 401 without the bearer token the token endpoint gave.
 */
final class FakeDynamicsService implements AutoCloseable
{
    static final String TOKEN = "tok-1";

    static final String METADATA = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\"><edmx:DataServices>"
        + "<Schema Namespace=\"Microsoft.Dynamics.CRM\" Alias=\"mscrm\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">"
        + "<EntityType Name=\"account\"><Key><PropertyRef Name=\"accountid\"/></Key>"
        + "<Property Name=\"accountid\" Type=\"Edm.Guid\" Nullable=\"false\"/>"
        + "<Property Name=\"name\" Type=\"Edm.String\" MaxLength=\"160\"/>"
        + "<Property Name=\"revenue\" Type=\"Edm.Decimal\" Precision=\"19\" Scale=\"4\"/>"
        + "<Property Name=\"createdon\" Type=\"Edm.DateTimeOffset\" Precision=\"0\"/>"
        + "</EntityType>"
        + "<EntityContainer Name=\"System\">"
        + "<EntitySet Name=\"accounts\" EntityType=\"Microsoft.Dynamics.CRM.account\"/>"
        + "<EntitySet Name=\"calendarrules\" EntityType=\"Microsoft.Dynamics.CRM.account\"/>"
        + "<EntitySet Name=\"sitemaps\" EntityType=\"Microsoft.Dynamics.CRM.account\"/>"
        + "</EntityContainer></Schema></edmx:DataServices></edmx:Edmx>";

    static final String ALL_ENTITIES = "{\"Timestamp\":\"1234!abc\",\"EntityMetadata\":[{\"EntitySetName\":\"accounts\","
        + "\"Attributes\":[{\"LogicalName\":\"name\",\"MaxLength\":100,\"IsValidForRead\":true,"
        + "\"IsValidForCreate\":true,\"IsValidForUpdate\":false}]}]}";

    private final HttpServer server;
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final List<String> bodies = Collections.synchronizedList(new ArrayList<>());

    FakeDynamicsService() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/token", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            bodies.add(form);
            reply(exchange, 200, "application/json", "{\"access_token\":\"" + TOKEN + "\",\"token_type\":\"Bearer\"}");
        });
        server.createContext("/api/", this::api);
        server.start();
    }

    String serviceUrl()
    {
        return "http://localhost:" + server.getAddress().getPort() + "/api/";
    }

    String tokenUrl()
    {
        return "http://localhost:" + server.getAddress().getPort() + "/token";
    }

    private void api(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path
            + (query == null ? "" : "?" + URLDecoder.decode(query, StandardCharsets.UTF_8)));
        if (!("Bearer " + TOKEN).equals(exchange.getRequestHeaders().getFirst("Authorization")))
        {
            reply(exchange, 401, "application/json", "{\"error\":{\"code\":\"401\",\"message\":\"no token\"}}");
        }
        else if (path.endsWith("/$metadata"))
        {
            reply(exchange, 200, "application/xml", METADATA);
        }
        else if (path.contains("RetrieveAllEntities"))
        {
            reply(exchange, 200, "application/json", ALL_ENTITIES);
        }
        else if (exchange.getRequestMethod().equals("POST"))
        {
            bodies.add(body);
            if (body.contains("\"Bad\""))
                reply(exchange, 400, "application/json", "{\"error\":{\"code\":\"0x1\",\"message\":\"Bad name\"}}");
            else
                reply(exchange, 201, "application/json",
                    "{\"accountid\":\"0f8fad5b-d9cb-469f-a165-70867728950e\",\"name\":\"New\"}");
        }
        else if (query != null && query.contains("skiptoken"))
        {
            reply(exchange, 200, "application/json",
                "{\"value\":[{\"accountid\":\"7c9e6679-7425-40de-944b-e07fc1f90ae7\",\"name\":\"Beta\",\"revenue\":2.5}]}");
        }
        else
        {
            reply(exchange, 200, "application/json",
                "{\"value\":[{\"accountid\":\"3f2504e0-4f89-41d3-9a0c-0305e82c3301\",\"name\":\"Alpha\",\"revenue\":1.25}],"
                + "\"@odata.nextLink\":\"" + serviceUrl() + "accounts?$skiptoken=2\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.getResponseHeaders().set("OData-Version", "4.0");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
