package com.zalmeto.aperturedatastudio.jdbc.autorest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.rest.RestStandIn;

import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;
import java.util.concurrent.CompletableFuture;

import static com.zalmeto.aperturedatastudio.jdbc.autorest.RestTablesTest.base;
import static com.zalmeto.aperturedatastudio.jdbc.autorest.RestTablesTest.standIn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * REST_TO_STRING / REST_TO_BINARY on connections of the driver against the REST stand-in, the
 * session each connection keeps, and the errors of the start.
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
            return new Object[] { cs.getInt(4), cs.getString(3), cs.getObject(5) };
        }
    }

    @AfterEach
    void unrestrict()
    {
        System.clearProperty("autorest.restricted");
    }

    @Test
    void restProceduresReturnStatusHeadersAndEntity(@TempDir Path dir) throws Exception
    {
        try (RestStandIn s = standIn(dir, "api/items.json", "[{\"id\":1,\"name\":\"caf\u00e9\"}]");
             Connection c = DriverManager.getConnection(AutoRESTLocal.PREFIX + "ServerName=" + base(s) + "/api"))
        {
            Object[] r = call(c, "REST_TO_STRING", "get", "/items/1", "Accept: application/json", null);
            assertEquals(200, r[0]);
            assertTrue(r[1].toString().contains("Content-type:application/json"), r[1].toString());
            assertEquals("{\"id\":1,\"name\":\"caf\u00e9\"}", r[2]);

            r = call(c, "REST_TO_BINARY", "POST", base(s) + "/api/items", "Content-Type: application/json", "{\"name\":\"tea\"}");
            assertEquals(201, r[0]);
            assertArrayEquals("{\"name\":\"tea\",\"id\":2}".getBytes(), (byte[]) r[2]);
            assertEquals(404, call(c, "REST_TO_BINARY", "GET", "/items/7", null, null)[0]);
            assertEquals("[{\"name\":\"tea\",\"id\":2}]", call(c, "REST_TO_STRING", "GET", "/items?limit=1&offset=1", null, null)[2]);
            assertArrayEquals("[{\"name\":\"tea\",\"id\":2}]".getBytes(), (byte[]) call(c, "REST_TO_BINARY", "GET", "items?offset=1", null, null)[2]);
        }
    }

    @Test
    void eachConnectionCallsThroughItsOwnSessionOnAnyThread(@TempDir Path dir) throws Exception
    {
        try (RestStandIn a = standIn(dir.resolve("a"), "api/items.json", "[{\"id\":1}]");
             RestStandIn b = standIn(dir.resolve("b"), "api/items.json", "[{\"id\":1},{\"id\":2}]");
             Connection ca = DriverManager.getConnection(AutoRESTLocal.PREFIX + "ServerName=" + base(a) + "/api");
             Connection cb = DriverManager.getConnection(AutoRESTLocal.PREFIX + "ServerName=" + base(b) + "/api"))
        {
            assertEquals("[{\"id\":1}]", call(ca, "REST_TO_STRING", "GET", "/items", null, null)[2]);
            assertEquals("[{\"id\":1},{\"id\":2}]", call(cb, "REST_TO_STRING", "GET", "/items", null, null)[2]);
            assertEquals("[{\"id\":1}]", CompletableFuture.supplyAsync(() -> {
                try
                {
                    return call(ca, "REST_TO_STRING", "GET", "/items", null, null)[2];
                }
                catch (SQLException e)
                {
                    throw new IllegalStateException(e);
                }
            }).get());
        }
    }

    @Test
    void startErrorsAreSQLExceptionsWithTheirCodes()
    {
        assertEquals("HY024", assertThrows(SQLException.class, () -> DriverManager.getConnection(AutoRESTLocal.PREFIX + "SchemaDepth=101")).getSQLState());
        assertThrows(SQLException.class, () -> DriverManager.getConnection(AutoRESTLocal.PREFIX + "JSONType=Xml"));
        assertThrows(SQLException.class, () -> DriverManager.getConnection(AutoRESTLocal.PREFIX + "AuthenticationMethod=OSCKA;ServerName=http://localhost:1;User=u"));
        System.setProperty("autorest.restricted", "true");
        assertEquals(10801, assertThrows(SQLException.class, () -> DriverManager.getConnection(AutoRESTLocal.PREFIX + "Sample=http://localhost:1/x")).getErrorCode());
    }
}
