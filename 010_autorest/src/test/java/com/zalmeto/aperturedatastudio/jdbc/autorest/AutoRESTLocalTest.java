package com.zalmeto.aperturedatastudio.jdbc.autorest;

import com.zalmeto.aperturedatastudio.jdbc.autorest.adapter.AutoRESTFunctions;
import org.junit.jupiter.api.Test;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job 4 through the start: REST_TO_STRING / REST_TO_BINARY on a connection of the driver. The
 * stock engine cannot hand back an OTHER out value over JDBC, so the entity is checked by calling
 * the routine on the connecting thread, where the driver bound the session.
 */
class AutoRESTLocalTest
{
    private static Object[] call(Connection c, String proc, String verb, String uri, String headers, Object entity) throws SQLException
    {
        try (CallableStatement cs = c.prepareCall("CALL " + proc + "(?, ?, ?, ?, ?)"))
        {
            cs.setString(1, verb);
            cs.setString(2, uri);
            cs.setString(3, headers);
            cs.registerOutParameter(3, Types.VARCHAR);
            cs.registerOutParameter(4, Types.INTEGER);
            cs.setObject(5, entity);
            cs.registerOutParameter(5, Types.OTHER);
            cs.execute();
            return new Object[] { cs.getInt(4), cs.getString(3) };
        }
    }

    @Test
    void restToStringResolvesRelativeUriAgainstServerName() throws Exception
    {
        try (JsonServer server = new JsonServer(ex -> new Object[] { 200, "{\"name\":\"caf\u00e9\"}" });
             Connection c = DriverManager.getConnection(AutoRESTLocal.PREFIX + "ServerName=" + server.base() + "/api"))
        {
            Object[] r = call(c, "REST_TO_STRING", "get", "/items", "Accept: application/json", null);
            assertEquals(200, r[0]);
            assertTrue(r[1].toString().contains("Content-type:application/json"), r[1].toString());
            assertTrue(server.requests.get(0).startsWith("GET /api/items|"), server.requests.get(0));

            String[] headers = { null };
            Integer[] status = { null };
            Object[] content = { null };
            AutoRESTFunctions.arcRESTtoString("GET", "/items", headers, status, content);
            assertEquals("{\"name\":\"caf\u00e9\"}", content[0]);
        }
    }

    @Test
    void restToBinarySendsEntityAndKeepsFailingStatus() throws Exception
    {
        try (JsonServer server = new JsonServer(ex -> new Object[] { 404, "{\"error\":\"none\"}" });
             Connection c = DriverManager.getConnection(AutoRESTLocal.PREFIX + "ServerName=" + server.base()))
        {
            Object[] r = call(c, "REST_TO_BINARY", "POST", server.base() + "/items", "Content-Type: application/json", "{\"a\":2}");
            assertEquals(404, r[0]);
            assertTrue(server.requests.get(0).equals("POST /items|null|{\"a\":2}"), server.requests.get(0));

            Object[] content = { null };
            AutoRESTFunctions.arcRESTtoBinary("GET", "/items", new String[1], new Integer[1], content);
            assertArrayEquals("{\"error\":\"none\"}".getBytes(), (byte[]) content[0]);
        }
    }

    @Test
    void badOptionValueRefusesConnection()
    {
        assertThrows(SQLException.class, () -> DriverManager.getConnection(AutoRESTLocal.PREFIX + "SchemaDepth=101"));
        assertThrows(SQLException.class, () -> DriverManager.getConnection(AutoRESTLocal.PREFIX + "JSONType=Xml"));
    }
}
