package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.profiles.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiContext;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth.AuthScheme;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.auth.BasicAuthScheme;
import com.zalmeto.aperturedatastudio.jdbc.jira.portal.impl.props.PropertySet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CustomFieldSchemaWriterTest
{
    private static final String FIELDS = "["
            + "{\"id\":\"summary\",\"name\":\"Summary\",\"custom\":false,\"schema\":{\"type\":\"string\"}},"
            + "{\"id\":\"customfield_1\",\"name\":\"Team\",\"custom\":true,\"schema\":{\"type\":\"array\",\"items\":\"option\",\"custom\":\"x:multiselect\"}},"
            + "{\"id\":\"customfield_2\",\"name\":\"Sprint\",\"custom\":true,\"schema\":{\"type\":\"array\",\"items\":\"string\",\"custom\":\"com.pyxis.greenhopper.jira:gh-sprint\"}},"
            + "{\"id\":\"customfield_3\",\"name\":\"Cost\",\"custom\":true,\"schema\":{\"type\":\"number\",\"custom\":\"com.atlassian.jira.plugin.system.customfieldtypes:float\"}},"
            + "{\"id\":\"customfield_4\",\"name\":\"\",\"custom\":true,\"schema\":{\"type\":\"user\"}}"
            + "]";

    private static HttpServer server;

    @BeforeAll
    static void start() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String expected = "Basic " + Base64.getEncoder().encodeToString("jira:secret".getBytes(StandardCharsets.UTF_8));
        server.createContext("/rest/api/2/field", x -> {
            boolean ok = expected.equals(x.getRequestHeaders().getFirst("Authorization"));
            byte[] body = (ok ? FIELDS : "{\"errorMessages\":[\"unauthorized\"]}").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.sendResponseHeaders(ok ? 200 : 401, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }

    @AfterAll
    static void stop()
    {
        server.stop(0);
    }

    private static String write(String password) throws Exception
    {
        PropertySet options = new PropertySet(Map.of("User", "jira", "Password", password));
        try (CloseableHttpClient client = HttpClients.createDefault())
        {
            CustomFieldSchemaWriter writer = new CustomFieldSchemaWriter();
            writer.setApiContext(new ApiContext("http://localhost:" + server.getAddress().getPort() + "/", client,
                    new BasicAuthScheme("Basic", null, null, null, AuthScheme.DEFAULT_PROPERTIES), () -> options,
                    Logger.getLogger("jira.test")));
            StringWriter out = new StringWriter();
            writer.writeFieldSchema(out);
            return out.toString();
        }
    }

    /** Job 1: the custom fields of GET /rest/api/2/field become a column schema. */
    @Test
    void customFieldsBecomeTypedColumns() throws Exception
    {
        JsonNode schema = new ObjectMapper().readTree(write("secret"));
        assertFalse(schema.has("summary"));
        assertEquals("VarChar(1023)", schema.path("customfield_1<Team>[]").path("self").asText());
        assertEquals("Timestamp(3)", schema.path("customfield_2<IssueSprints>[]").path("startDate").path("#type").asText());
        assertEquals("Double", schema.path("customfield_3<Cost>").asText());
        assertEquals("json", schema.path("customfield_4").asText());
        assertEquals(4, schema.size());
    }

    @Test
    void rejectedCredentialsFailTheCall()
    {
        ApiException e = assertThrows(ApiException.class, () -> write("wrong"));
        assertEquals(true, e.getMessage().contains("401"), e.getMessage());
    }
}
