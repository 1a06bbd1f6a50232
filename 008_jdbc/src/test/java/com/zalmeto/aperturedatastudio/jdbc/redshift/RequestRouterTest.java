package com.zalmeto.aperturedatastudio.jdbc.redshift;

import com.ddtek.portal.api.SchemaHandlerAPI;
import com.zalmeto.aperturedatastudio.jdbc.redshift.portal.impl.util.ResponseBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * UI calls: executeGetForUI/executePostForUI through RequestRouter and its handlers, and
 * the connection-string check of /validate.
 */
class RequestRouterTest
{
    private final RedshiftDriver driver = new RedshiftDriver();

    private static JSONObject json(ResponseBuilder response) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.writeTo(out);
        String http = out.toString(StandardCharsets.UTF_8);
        return new JSONObject(http.substring(http.indexOf("\r\n\r\n") + 4));
    }

    private static byte[] form(String... pairs)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void getRoutes() throws Exception
    {
        ResponseBuilder about = (ResponseBuilder) driver.executeGetForUI("/about");
        assertEquals(200, about.getStatus());
        assertEquals("Redshift", json(about).getString("Name"));
        assertEquals("zalmeto", about.getHeaders().get("X-Branded-Name"));
        assertNull(driver.executeGetForUI("/nothing-here"));
        // the help page and the UI page that ship with the driver
        ResponseBuilder help = (ResponseBuilder) driver.executeGetForUI("/help/");
        assertEquals(200, help.getStatus());
        assertTrue(new String((byte[]) help.getEntity(), StandardCharsets.UTF_8).contains("S3Bucket"));
        ResponseBuilder page = (ResponseBuilder) driver.executeGetForUI("/jdbc");
        assertEquals(200, page.getStatus());
        assertTrue(new String((byte[]) page.getEntity(), StandardCharsets.UTF_8).contains("action=\"/execute\""));
    }

    @Test
    void executeRunsSqlOverAConnection() throws Exception
    {
        ResponseBuilder response = (ResponseBuilder) driver.executePostForUI("/execute", form("url", RedshiftDriverTest.URL,
                "user", "postgres", "password", "postgres", "sql", "SELECT 7 AS seven"));
        JSONObject result = json(response);
        assertEquals("seven", result.getJSONArray("names").getString(0));
        assertEquals(7, result.getJSONArray("rows").getJSONArray(0).getInt(0));
        driver.getCachedConnection().closeCachedConnection();

        JSONObject failed = json((ResponseBuilder) driver.executePostForUI("/execute", form("url", RedshiftDriverTest.URL,
                "user", "postgres", "password", "wrong", "sql", "SELECT 1")));
        assertTrue(failed.getString("error").contains("28P01") || failed.getString("error").contains("password"), failed.toString());
    }

    @Test
    void relationsFlagListsRelations() throws Exception
    {
        RedshiftDriver phoenix = new RedshiftDriver() {
            @Override
            public String getDriverRootName() { return "Redshift"; }

            @Override
            public boolean isPhoenixDriver() { return true; }

            @Override
            public SchemaHandlerAPI newSchemaHandler()
            {
                return new SchemaHandlerAPI() {
                    public void addEntities(Connection c, JSONObject json, String key, String schema) { json.put(key, "entities"); }

                    public void addEntitiesWithRelations(Connection c, JSONObject json, String key, String schema) { json.put(key, "relations"); }

                    public void addEntityDetails(Connection c, JSONObject json, String key, String schema, String entity) { }
                };
            }
        };
        JSONObject result = json((ResponseBuilder) phoenix.executePostForUI("/execute", form("url", RedshiftDriverTest.URL,
                "user", "postgres", "password", "postgres", "arc_relations", "true")));
        assertEquals("relations", result.opt("arc_relations"), result.toString());
        phoenix.getCachedConnection().closeCachedConnection();
    }

    @Test
    void validateReportsConnectionStringProblems() throws Exception
    {
        JSONObject fine = json((ResponseBuilder) driver.executePostForUI("/validate", form("dv", "serverName=h;S3Bucket='b;c'")));
        assertEquals(0, fine.length());
        JSONObject broken = json((ResponseBuilder) driver.executePostForUI("/validate", form("dv", "serverName=h;S3Bucket='open")));
        assertEquals(1, broken.length());
        assertTrue(broken.has("s3bucket"), broken.toString());
    }
}
