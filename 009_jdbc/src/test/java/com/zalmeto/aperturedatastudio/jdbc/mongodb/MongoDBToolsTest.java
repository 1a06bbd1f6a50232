package com.zalmeto.aperturedatastudio.jdbc.mongodb;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter.MongoDBError;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.ConnectionContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.network.SocketConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ZipRecorder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.ByteBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.LogBuilder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.snoop.SnoopSession;
import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Against an in-process MongoDB server: the interactive SQL console, the wire snoop the
 * socket layer joins in with the protocol-trace-scope option, and the upgrade of a schema map
 * written in an older format when a connection opens it.
 */
class MongoDBToolsTest {

    private MemoryBackend backend;
    private MongoServer server;
    private int port;

    @BeforeEach
    void startServer() {
        backend = new MemoryBackend();
        MongoCollection<?> orders = backend.resolveDatabase("shop").createCollectionOrThrowIfExists("orders");
        orders.addDocument(new Document("_id", 1).append("item", "pen").append("qty", 10)
                .append("tags", List.of("a", "b")).append("addr", new Document("city", "Oslo")));
        orders.addDocument(new Document("_id", 2).append("item", "ink").append("qty", 25));
        server = new MongoServer(backend);
        port = server.bind().getPort();
    }

    @AfterEach
    void stopServer() {
        server.shutdownNow();
    }

    /** MongoDBDriver.main --isql runs the console's lines from standard input through the driver. */
    @Test
    void interactiveSql(@TempDir Path mapDir) throws Exception {
        String script = String.join("\n", "SELECT ITEM, QTY FROM orders", "  WHERE qty > 15 ORDER BY qty;",
                "AUTOCOMMIT OFF", "INSERT INTO orders (_id, item, qty) VALUES (3, 'cap', 5);", "COMMIT",
                "SHOW TABLES SHOP", "SHOW COLUMNS SHOP.ORDERS.Q%", "DISCONNECT", "QUIT", "SELECT 1;");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        System.setIn(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            MongoDBDriver.main(new String[] {"--isql", "//127.0.0.1:" + port + ";DatabaseName=shop;CreateMap=ForceNew;SchemaMap=" + mapDir});
        } finally {
            System.setIn(stdin);
            System.setOut(stdout);
        }

        String text = out.toString(StandardCharsets.UTF_8).replace("ISQL> ", "").replace("More> ", "");
        List<String> lines = List.of(text.split("\\R"));
        assertTrue(lines.contains("Connected"), text);
        assertTrue(lines.stream().anyMatch(l -> l.matches("ink\\s+25\\s*")), text);
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("pen")), text);
        assertTrue(lines.containsAll(List.of("AUTOCOMMIT OFF", "Update count = 1", "Commit completed", "Disconnected", "Goodbye")), text);
        assertTrue(lines.stream().anyMatch(l -> l.matches(".*SHOP\\s+ORDERS\\s+TABLE.*")), text);
        assertTrue(lines.stream().anyMatch(l -> l.matches(".*SHOP\\s+ORDERS\\s+QTY.*")), text);
        assertFalse(lines.stream().anyMatch(l -> l.matches(".*ORDERS\\s+ITEM.*")), text);
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("Error") || l.startsWith("Warning")), text);
        assertEquals("Goodbye", lines.get(lines.size() - 1), text);
        assertEquals(3, backend.resolveDatabase("shop").resolveCollection("orders", true).count());
    }

    /**
     * With the protocol-trace-scope option set, the socket layer wraps the socket in a snoop
     * session; without a display no window opens, and a command and its reply pass through the
     * snoop streams unchanged.
     */
    @Test
    void wireSnoopPassesTrafficThrough() throws Exception {
        ConnectionOptions options = new ConnectionOptions();
        options.set("TCPSocketLinger", -1);
        options.set("ProxyPort", 0);
        options.set("encryptionMethod", "NoEncryption");
        options.set("DDTDBG.ProtocolTraceScope", "true");
        SocketConnection connection = new SocketConnection(new Context(options), "127.0.0.1", port, 5000);
        try {
            assertTrue(connection.getSocket() instanceof SnoopSession);
            assertNotNull(connection.snoopSocket);

            byte[] command = opMsg(7, "ping");
            connection.logTraceBytes("PING: ", 1, command, 0, command.length);
            OutputStream output = connection.getSocket().getOutputStream();
            output.write(command);
            output.flush();
            InputStream input = connection.getSocket().getInputStream();
            byte[] header = new byte[16];
            new DataInputStream(input).readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int length = h.getInt();
            h.getInt();
            assertEquals(7, h.getInt());
            assertEquals(2013, h.getInt());
            byte[] body = new byte[length - 16];
            new DataInputStream(input).readFully(body);
            // flag bits, section kind 0, then the reply document with ok: 1.0
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int ok = text.indexOf("\u0001ok\u0000");
            assertTrue(ok > 0, text);
            assertEquals(1.0, ByteBuffer.wrap(body, ok + 4, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble());
        } finally {
            connection.close();
        }
    }

    /**
     * A native schema file of the older flat format (fields linked by parentField) is
     * upgraded when the connection opens the map, the old file kept as .bak, and the map is read
     * from the upgraded file instead of being discovered again.
     */
    @Test
    void oldSchemaMapIsUpgradedOnConnect(@TempDir Path mapDir) throws Exception {
        Path nativeFile = mapDir.resolve("127.0.0.1.MONGODB.native");
        String old = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Native version=\"11\"><Packages><Package name=\"shop\">"
                + "<Object name=\"orders\"><Fields>"
                + "<Field name=\"_id\" nativeType=\"INTEGER\" nullable=\"false\" primaryKeyOrdinal=\"0\"/>"
                + "<Field name=\"item\" nativeType=\"STRING\" length=\"20\"/>"
                + "<Field name=\"tags\" nativeType=\"ARRAY\"/>"
                + "<Field name=\"tags.0\" nativeType=\"STRING\" parentField=\"tags\"/>"
                + "<Field name=\"tags.1\" nativeType=\"STRING\" parentField=\"tags\"/>"
                + "<Field name=\"addr\" nativeType=\"OBJECT\"/>"
                + "<Field name=\"addr.city\" nativeType=\"STRING\" parentField=\"addr\"/>"
                + "</Fields></Object></Package></Packages></Native>\n";
        Files.writeString(nativeFile, old);
        String url = "jdbc:zalmeto:mongodb://127.0.0.1:" + port + ";DatabaseName=shop;SchemaMap=" + mapDir;
        try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement()) {
            List<String> columns = new ArrayList<>();
            try (ResultSet rs = c.getMetaData().getColumns(null, "SHOP", "ORDERS", null)) {
                while (rs.next()) {
                    columns.add(rs.getString("COLUMN_NAME"));
                }
            }
            // the fields of the upgraded file; QTY, which discovery would add, is not among them
            assertEquals(List.of("_ID", "ITEM", "TAGS", "ADDR"), columns);
            try (ResultSet rs = s.executeQuery("SELECT ITEM, TAGS, ADDR FROM orders WHERE _id = 1")) {
                assertTrue(rs.next());
                assertEquals("pen", rs.getString(1));
                assertEquals("[\"a\",\"b\"]", rs.getString(2));
                assertEquals("{\"city\":\"Oslo\"}", rs.getString(3));
            }
        }
        assertEquals(old, Files.readString(mapDir.resolve("127.0.0.1.MONGODB.native.bak")));
        String upgraded = Files.readString(nativeFile);
        assertTrue(upgraded.contains("version=\"12\""), upgraded);
        assertTrue(upgraded.contains("<Field name=\"tags\" nativeType=\"*LIST\">"), upgraded);
    }

    /**
     * Configuration file: a map whose .config has an older version is upgraded (TypeMigrator)
     * when the map's connections enable schema migration, and refused with its version otherwise.
     */
    @Test
    void oldConfigIsUpgradedOnlyWhenMigrationIsEnabled(@TempDir Path mapDir) throws Exception {
        for (boolean enabled : new boolean[] {false, true}) {
            Path dir = Files.createDirectory(mapDir.resolve("map" + enabled));
            String url = "jdbc:zalmeto:mongodb://127.0.0.1:" + port + ";DatabaseName=shop;SchemaMap=" + dir
                    + ";EnableSchemaMigration=" + enabled;
            DriverManager.getConnection(url).close();
            Path config = dir.resolve("127.0.0.1.config");
            Files.writeString(config, Files.readString(config).replace("version=\"3\"", "version=\"2\""));
            if (!enabled) {
                SQLException refused = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
                assertEquals(-9525, refused.getErrorCode());
                assertTrue(refused.getMessage().endsWith("has a version of 2, but version 3 is required."), refused.getMessage());
                continue;
            }
            try (Connection c = DriverManager.getConnection(url); Statement s = c.createStatement();
                    ResultSet rs = s.executeQuery("SELECT ITEM FROM orders WHERE _id = 2")) {
                assertTrue(rs.next());
                assertEquals("ink", rs.getString(1));
            }
            assertTrue(Files.readString(config).contains("version=\"3\" migrationVersion=\"2\""), Files.readString(config));
            assertTrue(Files.readString(dir.resolve("127.0.0.1.config.bak")).contains("version=\"2\""));
        }
    }

    /**
     * A recording written with a password: each record's key comes from the password and a random
     * salt of its own, stored after the IV under the marker rec2, so one password gives other keys
     * in every file; rectozip reads such records, and still reads a recording written before, whose
     * records were encrypted with the all-zero salt.
     */
    @Test
    void encryptedRecordingsCarryTheirOwnSalt(@TempDir Path dir) throws Exception {
        Method write = ZipRecorder.class.getDeclaredMethod("writeEncryptedEntry", File.class, String.class, int.class,
                ByteBuilder.class);
        write.setAccessible(true);
        String snapshot = "01234567-89ab-cdef-0123-456789abcdef 2024-05-06T07:08:09.123+0000 3\nGET http://h/items/1\n\n"
                + "200 HTTP/1.1 OK\n\n{\"id\":1}";
        byte[][] salts = new byte[2][];
        for (int i = 0; i < 2; i++) {
            File rec = dir.resolve("r" + i + ".rec").toFile();
            write.invoke(null, rec, "pw1", 1, new ByteBuilder().append(snapshot));
            byte[] bytes = Files.readAllBytes(rec.toPath());
            assertEquals("rec2", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
            salts[i] = Arrays.copyOfRange(bytes, 28, 44);
            assertEquals(snapshot, recordedSnapshot(rec.toPath(), dir.resolve("r" + i + ".zip")));
        }
        assertFalse(Arrays.equals(salts[0], salts[1]));
        Path unsalted = dir.resolve("unsalted.rec");
        try (InputStream in = getClass().getResourceAsStream("unsalted.rec")) {
            Files.copy(in, unsalted);
        }
        assertEquals(snapshot, recordedSnapshot(unsalted, dir.resolve("unsalted.zip")));
    }

    /** Converts the recording with rectozip and password pw1, and answers its snapshot 1. */
    private static String recordedSnapshot(Path rec, Path zip) throws Exception {
        ZipRecorder.createZip(rec.toString(), "pw1", zip.toString());
        try (ZipFile z = new ZipFile(zip.toFile())) {
            return new String(z.getInputStream(z.getEntry("20240506-070809123/snapshot.00001.txt")).readAllBytes(),
                    StandardCharsets.UTF_8);
        }
    }

    /** An OP_MSG with one body section holding {command: 1, $db: "admin"}. */
    private static byte[] opMsg(int requestId, String command) {
        ByteBuffer doc = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        doc.putInt(0).put((byte) 0x10).put(command.getBytes(StandardCharsets.UTF_8)).put((byte) 0).putInt(1);
        doc.put((byte) 0x02).put("$db".getBytes(StandardCharsets.UTF_8)).put((byte) 0).putInt(6)
                .put("admin".getBytes(StandardCharsets.UTF_8)).put((byte) 0);
        doc.put((byte) 0).putInt(0, doc.position());
        int length = 16 + 4 + 1 + doc.position();
        ByteBuffer msg = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        msg.putInt(length).putInt(requestId).putInt(0).putInt(2013).putInt(0).put((byte) 0).put(doc.array(), 0, doc.position());
        return msg.array();
    }

    private static final class Context implements ConnectionContext {
        private final ConnectionOptions options;
        private final LogBuilder log = new LogBuilder(LogBuilder.LOGGER);

        Context(ConnectionOptions options) {
            this.options = options;
        }

        public StringBuilder getStringBuilder() {
            return new StringBuilder();
        }

        public char[] getCharBuffer(int i) {
            return new char[i];
        }

        public byte[] getByteBuffer(int i) {
            return new byte[i];
        }

        public LogBuilder getLogBuilder() {
            return log;
        }

        public ConnectionOptions getSessionOptions() {
            return options;
        }

        public MongoDBError getMongoDBError() {
            return new MongoDBError(log);
        }

        public String getJITLoggerName() {
            return null;
        }
    }
}
