package com.zalmeto.aperturedatastudio.jdbc.mongodb;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Connect through DriverManager and run SQL against an in-process MongoDB server; the
 * schema map is built from the server's collection and its rows are read and written over the
 * wire protocol.
 */
class MongoDBJdbcTest {

    @Test
    void sqlAndMetadataAgainstTheServer(@TempDir Path mapDir) throws Exception {
        MemoryBackend backend = new MemoryBackend();
        MongoCollection<?> orders = backend.resolveDatabase("shop").createCollectionOrThrowIfExists("orders");
        orders.addDocument(new Document("_id", 1).append("item", "pen").append("qty", 10));
        orders.addDocument(new Document("_id", 2).append("item", "ink").append("qty", 25));
        orders.addDocument(new Document("_id", 3).append("item", "pad").append("qty", 40));
        MongoServer server = new MongoServer(backend);
        InetSocketAddress address = server.bind();
        String url = "jdbc:zalmeto:mongodb://127.0.0.1:" + address.getPort() + ";DatabaseName=shop;CreateMap=ForceNew;SchemaMap=" + mapDir;
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            assertEquals(List.of("3 pad", "2 ink"), rows(s.executeQuery("SELECT _ID, ITEM FROM orders WHERE qty > 15 ORDER BY qty DESC")));
            assertEquals(List.of("1 pen"), rows(s.executeQuery("SELECT _ID, ITEM FROM orders WHERE _id IN (SELECT _id FROM orders WHERE qty < 15)")));
            assertEquals(List.of(), rows(s.executeQuery("SELECT _ID, ITEM FROM orders WHERE EXISTS (SELECT 1 WHERE 1 = 0)")));
            assertEquals(List.of("1 pen", "3 pad"), rows(s.executeQuery("(SELECT _ID, ITEM FROM orders WHERE qty < 15) UNION SELECT _ID, ITEM FROM orders WHERE qty > 30")));
            s.setMaxRows(1);
            assertEquals(List.of("3 pad"), rows(s.executeQuery("SELECT _ID, ITEM FROM orders ORDER BY qty DESC")));
            s.setMaxRows(0);

            assertEquals(1, s.executeUpdate("INSERT INTO orders (_id, item, qty) VALUES (4, 'cap', 5)"));
            assertEquals(1, s.executeUpdate("UPDATE orders SET qty = 11 WHERE item = 'pen'"));
            // several rows in one delete command (a statement each)
            assertEquals(2, s.executeUpdate("DELETE FROM orders WHERE qty > 20"));
            assertEquals(List.of("1 11", "4 5"), rows(s.executeQuery("SELECT _ID, QTY FROM orders ORDER BY _ID")));
            List<String> stored = new ArrayList<>();
            orders.queryAll().forEach(d -> stored.add(d.get("_id") + " " + d.get("qty")));
            assertEquals(List.of("1 11", "4 5"), stored);

            DatabaseMetaData md = c.getMetaData();
            try (ResultSet tables = md.getTables(null, null, "ORDERS", null)) {
                assertTrue(tables.next());
                assertEquals("SHOP", tables.getString("TABLE_SCHEM"));
                assertEquals("TABLE", tables.getString("TABLE_TYPE"));
                assertFalse(tables.next());
            }
            try (ResultSet columns = md.getColumns(null, "SHOP", "ORDERS", null)) {
                List<String> found = new ArrayList<>();
                while (columns.next()) {
                    found.add(columns.getString("COLUMN_NAME") + " " + columns.getInt("DATA_TYPE"));
                }
                assertEquals(List.of("_ID " + Types.INTEGER, "ITEM " + Types.VARCHAR, "QTY " + Types.INTEGER), found);
            }
        } finally {
            server.shutdownNow();
        }
    }

    /** A row is deleted by all of its key values together, not by any one of them. */
    @Test
    void deleteMatchesTheWholeKeyOfTheRow(@TempDir Path mapDir) throws Exception {
        MemoryBackend backend = new MemoryBackend();
        MongoCollection<?> orders = backend.resolveDatabase("shop").createCollectionOrThrowIfExists("orders");
        orders.addDocument(new Document("_id", 1).append("item", "pen"));
        orders.addDocument(new Document("_id", 2).append("item", "pen"));
        MongoServer server = new MongoServer(backend);
        InetSocketAddress address = server.bind();
        String url = "jdbc:zalmeto:mongodb://127.0.0.1:" + address.getPort() + ";DatabaseName=shop;SchemaMap=" + mapDir;
        try {
            DriverManager.getConnection(url + ";CreateMap=ForceNew").close();
            // the kept map makes item a second key column
            Path map = mapDir.resolve("127.0.0.1.MONGODB.native");
            String field = "<Field name=\"item\" nativeType=\"STRING\"/>";
            String text = Files.readString(map);
            assertTrue(text.contains(field), text);
            Files.writeString(map, text.replace(field, "<Field name=\"item\" nativeType=\"STRING\" nullable=\"false\" primaryKeyOrdinal=\"1\"/>"));
            try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
                assertEquals(1, s.executeUpdate("DELETE FROM orders WHERE _id = 1"));
            }
            List<Object> kept = new ArrayList<>();
            orders.queryAll().forEach(d -> kept.add(d.get("_id")));
            assertEquals(List.of(2), kept);
        } finally {
            server.shutdownNow();
        }
    }

    /** An empty ConfigOptions value connects like no value at all. */
    @Test
    void emptyConfigOptionsConnects(@TempDir Path mapDir) throws Exception {
        MemoryBackend backend = new MemoryBackend();
        backend.resolveDatabase("shop").createCollectionOrThrowIfExists("orders").addDocument(new Document("_id", 1).append("item", "pen"));
        MongoServer server = new MongoServer(backend);
        InetSocketAddress address = server.bind();
        Properties props = new Properties();
        props.setProperty("ConfigOptions", "");
        String url = "jdbc:zalmeto:mongodb://127.0.0.1:" + address.getPort() + ";DatabaseName=shop;CreateMap=ForceNew;SchemaMap=" + mapDir;
        try (Connection c = DriverManager.getConnection(url, props); Statement s = c.createStatement()) {
            assertEquals(List.of("1 pen"), rows(s.executeQuery("SELECT _ID, ITEM FROM orders")));
        } finally {
            server.shutdownNow();
        }
    }

    @Test
    void clobStreamReadsToItsEndAfterMarkAndReset(@TempDir Path mapDir) throws Exception {
        MemoryBackend backend = new MemoryBackend();
        backend.resolveDatabase("shop").createCollectionOrThrowIfExists("notes").addDocument(new Document("_id", 1));
        MongoServer server = new MongoServer(backend);
        InetSocketAddress address = server.bind();
        String url = "jdbc:zalmeto:mongodb://127.0.0.1:" + address.getPort() + ";DatabaseName=shop;CreateMap=ForceNew;SchemaMap=" + mapDir;
        try (Connection c = DriverManager.getConnection(url)) {
            java.sql.Clob clob = c.createClob();
            clob.setString(1, "abcdef");
            java.io.Reader r = clob.getCharacterStream();
            char[] rest = new char[10];
            assertEquals(2, r.read(rest, 0, 2));
            r.mark(10);
            r.read();
            r.reset();
            assertEquals(4, r.read(rest));
            assertEquals("cdef", new String(rest, 0, 4));
            assertEquals(-1, r.read(rest));
        } finally {
            server.shutdownNow();
        }
    }

    @Test
    void dateColumnAgainstATypedLiteral(@TempDir Path mapDir) throws Exception {
        MemoryBackend backend = new MemoryBackend();
        MongoCollection<?> people = backend.resolveDatabase("club").createCollectionOrThrowIfExists("people");
        people.addDocument(new Document("_id", 1).append("name", "ann").append("born", Instant.parse("1970-01-01T00:00:00Z")));
        people.addDocument(new Document("_id", 2).append("name", "bob").append("born", Instant.parse("1971-01-01T00:00:00Z")));
        MongoServer server = new MongoServer(backend);
        InetSocketAddress address = server.bind();
        String url = "jdbc:zalmeto:mongodb://127.0.0.1:" + address.getPort() + ";DatabaseName=club;CreateMap=ForceNew;SchemaMap=" + mapDir;
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT NAME, BORN FROM people WHERE born < TIMESTAMP '1970-06-01 00:00:00'")) {
            assertTrue(rs.next());
            assertEquals("ann", rs.getString(1));
            assertEquals(Types.TIMESTAMP, rs.getMetaData().getColumnType(2));
            assertEquals(0L, rs.getTimestamp(2, Calendar.getInstance(TimeZone.getTimeZone("UTC"))).getTime());
            assertFalse(rs.next());
        } finally {
            server.shutdownNow();
        }
    }

    @Test
    void schemaNamesAndEscapeFunctions(@TempDir Path mapDir) throws Exception {
        MemoryBackend backend = new MemoryBackend();
        MongoCollection<?> items = backend.resolveDatabase("shop").createCollectionOrThrowIfExists("items");
        items.addDocument(new Document("_id", 1).append("item", "pen").append("qty", 17).append("made", Instant.parse("2021-03-04T05:06:07Z")));
        MongoServer server = new MongoServer(backend);
        InetSocketAddress address = server.bind();
        String url = "jdbc:zalmeto:mongodb://127.0.0.1:" + address.getPort() + ";DatabaseName=shop;CreateMap=ForceNew;SchemaMap=" + mapDir;
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            // the connection's schema is the one the metadata names; the driver has no catalogs
            assertEquals("SHOP", c.getSchema());
            try (ResultSet tables = c.getMetaData().getTables("", c.getSchema(), "ITEMS", null)) {
                assertTrue(tables.next());
                assertEquals(null, tables.getString("TABLE_CAT"));
            }
            try (ResultSet catalogs = c.getMetaData().getCatalogs()) {
                assertFalse(catalogs.next());
            }
            try (ResultSet rs = s.executeQuery("SELECT {fn UCASE(item)}, {fn LEFT(item, 2)}, {fn LOCATE('n', item)}, {fn MOD(qty, 5)},"
                    + " {fn ROUND(qty / 4.0, 1)}, {fn FLOOR(2.5)}, {fn YEAR(made)}, {fn MONTH(made)}, {fn DAYOFMONTH(made)},"
                    + " {fn IFNULL(NULL, 'x')}, {fn YEAR({fn NOW()})} FROM items")) {
                assertTrue(rs.next());
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= 11; i++) {
                    values.add(rs.getString(i));
                }
                assertEquals(List.of("PEN", "pe", "3", "2", "4.3", "2", "2021", "3", "4", "x", String.valueOf(java.time.LocalDate.now().getYear())), values);
            }
        } finally {
            server.shutdownNow();
        }
    }

    private static List<String> rows(ResultSet rs) throws Exception {
        List<String> rows = new ArrayList<>();
        try (rs) {
            while (rs.next()) {
                rows.add(rs.getString(1) + " " + rs.getString(2));
            }
        }
        return rows;
    }
}
