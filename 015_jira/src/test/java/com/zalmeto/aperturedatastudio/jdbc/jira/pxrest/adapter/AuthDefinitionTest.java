package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.adapter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.ApiException;
import com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.api.core.ManagedResource;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.rest.RestStandIn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthDefinitionTest
{
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static RestStandIn jira;
    private static CloseableHttpClient client;

    @BeforeAll
    static void start() throws Exception
    {
        jira = new RestStandIn(0, Path.of("../stubs/src/main/resources/stubs/rest/jira"), "jira:secret");
        client = HttpClients.createDefault();
    }

    @AfterAll
    static void stop() throws IOException
    {
        client.close();
        jira.close();
    }

    /** Sends the request the flow built and reads its JSON, as the session's executor does. */
    private static ManagedResource send(org.apache.http.client.methods.HttpRequestBase request)
    {
        try (CloseableHttpResponse r = client.execute(request))
        {
            return new ManagedResource(r.getStatusLine().getStatusCode(), r.getStatusLine().getReasonPhrase(), null, null,
                    MAPPER.readTree(EntityUtils.toByteArray(r.getEntity())));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** An #authentication flow logs in, and its expression carries the session cookie. */
    @Test
    void loginFlowYieldsTheCookieHeader() throws Exception
    {
        String url = "http://localhost:" + jira.getPort();
        JsonNode config = MAPPER.readTree("[{\"username\":\"{User}\",\"password\":\"{Password}\"},"
                + "\"POST " + url + "/rest/auth/1/session\","
                + "\"HEADER Cookie=JSESSIONID={/session/value}\"]");
        AuthDefinition auth = new RequestParser().parseNode(config);
        AuthResult result = auth.resolve(Map.of("User", new String[] {"jira"}, "Password", new String[] {"secret"}),
                (request, type, handler, format, name) -> send(request));
        HttpGet get = new HttpGet(url + "/rest/api/2/field");
        result.getAppliers().forEach(a -> a.applyTo(get));
        assertTrue(get.getFirstHeader("Cookie").getValue().startsWith("JSESSIONID="), get.getFirstHeader("Cookie").getValue());
        assertEquals(200, send(get).getStatusCode());
    }

    /** Placeholders next to each other each render their own value. */
    @Test
    void adjacentPlaceholdersKeepBothValues()
    {
        assertEquals("x12y", new PlaceholderTemplate("x{a}{b}y").render(Map.of("a", new String[] {"1"}, "b", new String[] {"2"})));
    }

    @Test
    void malformedDefinitionsAreRejected() throws Exception
    {
        ApiException e = assertThrows(ApiException.class, () -> new RequestParser().parseNode(MAPPER.readTree("[42]")));
        assertEquals(9823, e.getErrorCode());
        e = assertThrows(ApiException.class, () -> new AuthDefinition("HEADER Cookie"));
        assertEquals(9821, e.getErrorCode());
        // a value missing from the context
        AuthDefinition auth = new AuthDefinition("PARAM token={missing}");
        e = assertThrows(ApiException.class, () -> auth.resolve(Map.of(), (request, type, handler, format, name) -> null));
        assertEquals(9822, e.getErrorCode());
    }
}
