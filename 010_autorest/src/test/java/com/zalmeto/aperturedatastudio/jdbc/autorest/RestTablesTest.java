package com.zalmeto.aperturedatastudio.jdbc.autorest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 1-3 through the start: the schema from a .rest configuration or from samples, then SELECT
 * on the REST tables it serves to the engine.
 */
class RestTablesTest
{
    private static final String THINGS = "{\"things\":[{\"id\":1,\"title\":\"alpha\",\"tags\":[\"x\"]},{\"id\":2,\"title\":\"beta\",\"tags\":[]}]}";

    private static JsonServer server()
    {
        try
        {
            return new JsonServer(ex -> ex.getRequestURI().getPath().equals("/api/things") ? new Object[] { 200, THINGS }
                    : ex.getRequestURI().getPath().equals("/api/items") ? new Object[] { 200, "{\"data\":[{\"id\":7,\"name\":\"pen\",\"price\":1.25}]}" }
                    : new Object[] { 404, "{}" });
        }
        catch (java.io.IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private static String rows(Connection c, String sql) throws SQLException
    {
        StringBuilder sb = new StringBuilder();
        try (ResultSet rs = c.createStatement().executeQuery(sql))
        {
            while (rs.next())
            {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                {
                    sb.append(i == 1 ? "" : ",").append(rs.getObject(i));
                }
                sb.append(';');
            }
        }
        return sb.toString();
    }

    @Test
    void configDefinesTableWhoseRowsAreSelected(@TempDir Path dir) throws Exception
    {
        Path rest = dir.resolve("shop.rest");
        Files.write(rest, ("{\"items\":{\"#path\":\"/items data\",\"id\":\"Integer,#key\",\"name\":\"VarChar(40)\",\"price\":\"Decimal(10,2)\"}}").getBytes(StandardCharsets.UTF_8));
        try (JsonServer s = server();
             Connection c = DriverManager.getConnection(AutoRESTLocal.PREFIX + "ServerName=" + s.base() + "/api;Config=" + rest.toUri()))
        {
            assertEquals("7,pen,1.25;", rows(c, "SELECT id, name, price FROM autorest.items"));
            try (ResultSet rs = c.getMetaData().getColumns(null, "AUTOREST", "ITEMS", "PRICE"))
            {
                assertTrue(rs.next());
                assertEquals(Types.DECIMAL, rs.getInt("DATA_TYPE"));
            }
        }
    }

    @Test
    void sampleBuildsTypedColumnsFromTheSoleArray() throws Exception
    {
        try (JsonServer s = server();
             Connection c = DriverManager.getConnection(AutoRESTLocal.PREFIX + "Sample=" + s.base() + "/api/things"))
        {
            assertEquals("1,alpha,[\"x\"];2,beta,[];", rows(c, "SELECT id, title, tags FROM autorest.things ORDER BY id"));
            try (ResultSet rs = c.getMetaData().getColumns(null, "AUTOREST", "THINGS", "ID"))
            {
                assertTrue(rs.next());
                assertEquals(Types.INTEGER, rs.getInt("DATA_TYPE"));
            }
            try (ResultSet rs = c.getMetaData().getColumns(null, "AUTOREST", "THINGS", "TITLE"))
            {
                assertTrue(rs.next());
                assertEquals(64, rs.getInt("COLUMN_SIZE"));
            }
        }
    }

    @Test
    void textLengthIsSampledLengthTimesDefaultVarcharSizeAboveMinVarcharSize() throws Exception
    {
        try (JsonServer s = server();
             Connection c = DriverManager.getConnection(AutoRESTLocal.PREFIX + "MinVarcharSize=1;DefaultVarcharSize=4x;Sample=" + s.base() + "/api/things");
             ResultSet rs = c.getMetaData().getColumns(null, "AUTOREST", "THINGS", "TITLE"))
        {
            assertTrue(rs.next());
            assertEquals(20, rs.getInt("COLUMN_SIZE"));
        }
    }

    @Test
    void failedSamplesFailTheConnectionUnlessTolerated(@TempDir Path dir) throws Exception
    {
        Path rest = dir.resolve("two.rest");
        Path local = dir.resolve("things.json");
        Files.write(local, THINGS.getBytes(StandardCharsets.UTF_8));
        try (JsonServer s = server())
        {
            Files.write(rest, ("{\"gone\":\"" + s.base() + "/missing\",\"things\":\"" + local.toUri() + "\"}").getBytes(StandardCharsets.UTF_8));
            SQLException one = assertThrows(SQLException.class, () -> DriverManager.getConnection(AutoRESTLocal.PREFIX + "Sample=" + s.base() + "/missing"));
            assertEquals(9829, one.getErrorCode());
            SQLException first = assertThrows(SQLException.class, () -> DriverManager.getConnection(AutoRESTLocal.PREFIX + "Config=" + rest.toUri()));
            assertEquals(9827, first.getErrorCode());
            try (Connection c = DriverManager.getConnection(AutoRESTLocal.PREFIX + "SamplingFailureTolerance=1;Config=" + rest.toUri()))
            {
                assertEquals("alpha;beta;", rows(c, "SELECT title FROM autorest.things ORDER BY id"));
                assertFalse(c.getMetaData().getTables(null, "AUTOREST", "GONE", null).next());
            }
        }
    }

    @Test
    void configHostnameAndHttpRuleTurnNotFoundIntoNoRows(@TempDir Path dir) throws Exception
    {
        Path rest = dir.resolve("rules.rest");
        try (JsonServer s = server())
        {
            String table = "\"items\":{\"#path\":\"/gone data\",\"id\":\"Integer\"}";
            Files.write(rest, ("{\"#hostname\":\"" + s.base() + "/api\",\"#http\":[{\"#code\":404,\"#action\":\"ZERO_ROWS\",\"#operation\":\"SELECT\"}]," + table + "}").getBytes(StandardCharsets.UTF_8));
            try (Connection c = DriverManager.getConnection(AutoRESTLocal.PREFIX + "Config=" + rest.toUri()))
            {
                assertEquals("", rows(c, "SELECT id FROM autorest.items"));
                assertTrue(s.requests.get(0).startsWith("GET /api/gone|"), s.requests.get(0));
            }
            Files.write(rest, ("{\"#hostname\":\"" + s.base() + "/api\"," + table + "}").getBytes(StandardCharsets.UTF_8));
            assertEquals(9905, assertThrows(SQLException.class, () -> DriverManager.getConnection(AutoRESTLocal.PREFIX + "Config=" + rest.toUri())).getErrorCode());
        }
    }
}
