package com.zalmeto.aperturedatastudio.jdbc.autorest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.rest.RestStandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs on REST tables through the start, against the REST stand-in: the schema from a .rest
 * configuration or from samples, SELECT, live and paged reads, writes, CSV and XML samples,
 * normalized child tables and retried reads.
 */
class RestTablesTest
{
    static final String ITEMS = "[{\"id\":1,\"name\":\"pen\",\"price\":1.25},{\"id\":2,\"name\":\"ink\",\"price\":3.5},{\"id\":3,\"name\":\"pad\",\"price\":2},"
            + "{\"id\":4,\"name\":\"cap\",\"price\":0.75},{\"id\":5,\"name\":\"nib\",\"price\":1.1}]";
    private static final String THINGS = "{\"things\":[{\"id\":1,\"title\":\"alpha\",\"tags\":[\"x\"]},{\"id\":2,\"title\":\"beta\",\"tags\":[]}]}";
    private static final String PAGED = "\"#pagesize\":2,\"#pagesizeparam\":\"limit\",\"#offsetparam\":\"offset\",\"id\":\"Integer,#key\",\"name\":\"VarChar(40)\",\"price\":\"Decimal(10,2)\"";

    /**
     * The stand-in on the files given as path, content, path, content...
     */
    static RestStandIn standIn(Path dir, String... files) throws Exception
    {
        for (int i = 0; i < files.length; i += 2)
        {
            Files.createDirectories(dir.resolve(files[i]).getParent());
            Files.writeString(dir.resolve(files[i]), files[i + 1]);
        }
        return new RestStandIn(0, dir);
    }

    static String base(RestStandIn s)
    {
        return "http://localhost:" + s.getPort();
    }

    static String rows(Connection c, String sql) throws SQLException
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

    private static String send(String method, String uri, String body) throws Exception
    {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(uri)).method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private static Connection config(Path dir, RestStandIn s, String rest) throws Exception
    {
        Path file = dir.resolve("shop.rest");
        Files.writeString(file, rest);
        return DriverManager.getConnection(AutoRESTLocal.PREFIX + "ServerName=" + base(s) + "/api;Config=" + file.toUri());
    }

    @Test
    void configDefinesTableWhoseRowsAreSelected(@TempDir Path dir) throws Exception
    {
        try (RestStandIn s = standIn(dir.resolve("data"), "api/items.json", "{\"data\":[{\"id\":7,\"name\":\"pen\",\"price\":1.25,\"since\":\"2021-03-04\"}]}");
             Connection c = config(dir, s, "{\"items\":{\"#path\":\"/items data\",\"id\":\"Integer,#key\",\"name\":\"VarChar(40)\",\"price\":\"Decimal(10,2)\",\"since\":\"Date\"}}"))
        {
            assertEquals("7,pen,1.25;", rows(c, "SELECT id, name, price FROM autorest.items"));
            assertEquals("2021-03-04;", rows(c, "SELECT since FROM autorest.items WHERE since > DATE '2021-01-01'"));
            try (ResultSet rs = c.getMetaData().getColumns(null, "AUTOREST", "ITEMS", "PRICE"))
            {
                assertTrue(rs.next());
                assertEquals(Types.DECIMAL, rs.getInt("DATA_TYPE"));
            }
        }
    }

    @Test
    void readsAreMadeForEachQuery(@TempDir Path dir) throws Exception
    {
        try (RestStandIn s = standIn(dir.resolve("data"), "api/items.json", ITEMS);
             Connection c = config(dir, s, "{\"items\":{\"#path\":\"/items\",\"id\":\"Integer,#key\",\"name\":\"VarChar(40)\"}}"))
        {
            assertEquals("5;", rows(c, "SELECT COUNT(*) FROM autorest.items"));
            send("POST", base(s) + "/api/items", "{\"id\":6,\"name\":\"mug\"}");
            assertEquals("6,mug;", rows(c, "SELECT id, name FROM autorest.items WHERE id > 5"));
        }
    }

    @Test
    void pagedTableReadsEveryPage(@TempDir Path dir) throws Exception
    {
        try (RestStandIn s = standIn(dir.resolve("data"), "api/items.json", ITEMS);
             Connection c = config(dir, s, "{\"items\":{\"#path\":\"/items\"," + PAGED + "}}"))
        {
            assertEquals("1;2;3;4;5;", rows(c, "SELECT id FROM autorest.items ORDER BY id"));
        }
    }

    @Test
    void writesReachTheService(@TempDir Path dir) throws Exception
    {
        String writes = "\"#insert\":\"/items\",\"#update\":\"PATCH /items/{id}\",\"#delete\":\"/items/{id}\",";
        try (RestStandIn s = standIn(dir.resolve("data"), "api/items.json", ITEMS);
             Connection c = config(dir, s, "{\"items\":{\"#path\":\"/items\"," + writes + PAGED + "}}");
             Statement st = c.createStatement())
        {
            assertEquals(1, st.executeUpdate("INSERT INTO autorest.items (id, name, price) VALUES (9, 'cup', 4.5)"));
            assertEquals(2, st.executeUpdate("UPDATE autorest.items SET price = 9.99 WHERE id = 2 OR id = 9"));
            assertEquals(1, st.executeUpdate("DELETE FROM autorest.items WHERE name = 'pen'"));
            assertEquals("[{\"id\":2,\"name\":\"ink\",\"price\":9.99},{\"id\":3,\"name\":\"pad\",\"price\":2},{\"id\":4,\"name\":\"cap\",\"price\":0.75},"
                    + "{\"id\":5,\"name\":\"nib\",\"price\":1.1},{\"id\":9,\"name\":\"cup\",\"price\":9.99}]", send("GET", base(s) + "/api/items", ""));
        }
    }

    @Test
    void sampleBuildsTypedColumnsFromTheSoleArray(@TempDir Path dir) throws Exception
    {
        try (RestStandIn s = standIn(dir, "api/things.json", THINGS);
             Connection c = DriverManager.getConnection(AutoRESTLocal.PREFIX + "Sample=" + base(s) + "/api/things"))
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
    void csvAndXmlSamplesAreRead(@TempDir Path dir) throws Exception
    {
        try (RestStandIn s = standIn(dir, "api/things.csv", "id,title\n1,alpha\n2,beta\n", "api/nodes.xml", "<nodes><node><id>1</id><title>alpha</title></node><node><id>2</id><title>b &amp; c</title></node></nodes>"))
        {
            for (String table : new String[] { "things", "nodes" })
            {
                try (Connection c = DriverManager.getConnection(AutoRESTLocal.PREFIX + "Sample=" + base(s) + "/api/" + table))
                {
                    assertEquals(table.equals("things") ? "1,alpha;2,beta;" : "1,alpha;2,b & c;", rows(c, "SELECT id, title FROM autorest." + table + " ORDER BY id"));
                }
            }
        }
    }

    @Test
    void normalizeAllMakesChildTablesOfObjectsAndArrays(@TempDir Path dir) throws Exception
    {
        try (RestStandIn s = standIn(dir, "api/orders.json", "[{\"id\":1,\"addr\":{\"city\":\"Oslo\"},\"tags\":[\"a\",\"b\"],\"ns\":[5,6]},{\"id\":2,\"addr\":{\"city\":\"Bergen\"},\"tags\":[\"c\"],\"ns\":[7]}]");
             Connection c = DriverManager.getConnection(AutoRESTLocal.PREFIX + "SchemaFormat=NormalizeAll;Sample=" + base(s) + "/api/orders"))
        {
            assertEquals("1;2;", rows(c, "SELECT * FROM autorest.orders ORDER BY id"));
            assertEquals("1,Oslo;2,Bergen;", rows(c, "SELECT orders_id, city FROM autorest.orders_addr ORDER BY orders_id"));
            assertEquals("1,a;1,b;2,c;", rows(c, "SELECT orders_id, tags FROM autorest.orders_tags ORDER BY tags"));
            assertEquals("1,5;1,6;2,7;", rows(c, "SELECT orders_id, ns FROM autorest.orders_ns ORDER BY ns"));
        }
    }

    @Test
    void textLengthIsSampledLengthTimesDefaultVarcharSizeAboveMinVarcharSize(@TempDir Path dir) throws Exception
    {
        try (RestStandIn s = standIn(dir, "api/things.json", THINGS);
             Connection c = DriverManager.getConnection(AutoRESTLocal.PREFIX + "MinVarcharSize=1;DefaultVarcharSize=4x;Sample=" + base(s) + "/api/things");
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
        Files.writeString(local, THINGS);
        try (RestStandIn s = standIn(dir.resolve("data"), "api/things.json", THINGS))
        {
            Files.writeString(rest, "{\"gone\":\"" + base(s) + "/missing\",\"things\":\"" + local.toUri() + "\"}");
            SQLException one = assertThrows(SQLException.class, () -> DriverManager.getConnection(AutoRESTLocal.PREFIX + "Sample=" + base(s) + "/missing"));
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
    void httpRulesTurnNotFoundIntoNoRowsAndRetryWhenTooManyRequests(@TempDir Path dir) throws Exception
    {
        String items = "\"items\":{\"#path\":\"/items\"," + PAGED + "},\"gone\":{\"#path\":\"/gone\",\"id\":\"Integer\"}";
        String rules = "\"#http\":[{\"#code\":404,\"#action\":\"ZERO_ROWS\",\"#operation\":\"SELECT\"},{\"#code\":429,\"#action\":\"RETRY_GOOGLE\"}],";
        System.setProperty("rest.rate", "2");
        try (RestStandIn s = standIn(dir.resolve("data"), "api/items.json", ITEMS))
        {
            System.clearProperty("rest.rate");
            try (Connection c = config(dir, s, "{\"#hostname\":\"" + base(s) + "/api\"," + rules + items + "}"))
            {
                assertEquals("", rows(c, "SELECT id FROM autorest.gone"));
                assertEquals("1;2;3;4;5;", rows(c, "SELECT id FROM autorest.items ORDER BY id"));
            }
            try (Connection c = config(dir, s, "{\"#hostname\":\"" + base(s) + "/api\"," + items + "}"))
            {
                assertEquals(9905, assertThrows(SQLException.class, () -> rows(c, "SELECT id FROM autorest.gone")).getErrorCode());
            }
        }
    }
}
