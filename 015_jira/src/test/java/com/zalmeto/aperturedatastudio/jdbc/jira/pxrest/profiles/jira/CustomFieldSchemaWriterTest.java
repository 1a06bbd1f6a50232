package com.zalmeto.aperturedatastudio.jdbc.jira.pxrest.profiles.jira;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import stubs.rest.RestStandIn;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.Map;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class CustomFieldSchemaWriterTest
{
    private static RestStandIn jira;

    @BeforeAll
    static void start() throws Exception
    {
        jira = new RestStandIn(0, Path.of("../stubs/src/main/resources/stubs/rest/jira"), "jira:secret");
    }

    @AfterAll
    static void stop()
    {
        jira.close();
    }

    private static String write(String password) throws Exception
    {
        PropertySet options = new PropertySet(Map.of("User", "jira", "Password", password));
        try (CloseableHttpClient client = HttpClients.createDefault())
        {
            CustomFieldSchemaWriter writer = new CustomFieldSchemaWriter();
            writer.setApiContext(new ApiContext("http://localhost:" + jira.getPort() + "/", client,
                    new BasicAuthScheme("Basic", null, null, null, AuthScheme.DEFAULT_PROPERTIES), () -> options,
                    Logger.getLogger("jira.test")));
            StringWriter out = new StringWriter();
            writer.writeFieldSchema(out);
            return out.toString();
        }
    }

    /** The custom fields of GET /rest/api/2/field become a column schema. */
    @Test
    void customFieldsBecomeTypedColumns() throws Exception
    {
        JsonNode schema = new ObjectMapper().readTree(write("secret"));
        assertFalse(schema.has("summary"));
        assertEquals("Double", schema.path("customfield_10010<Story Points>").asText());
        assertEquals("VarChar", schema.path("customfield_10020<Team>").asText());
        assertEquals("VarChar(1023)", schema.path("customfield_10030<Platforms>[]").path("self").asText());
        assertEquals("Timestamp(3)", schema.path("customfield_10040<IssueSprints>[]").path("startDate").path("#type").asText());
        assertEquals("json", schema.path("customfield_10050").asText());
        assertEquals(5, schema.size());
    }

    @Test
    void rejectedCredentialsFailTheCall()
    {
        ApiException e = assertThrows(ApiException.class, () -> write("wrong"));
        assertEquals(true, e.getMessage().contains("401"), e.getMessage());
    }
}
