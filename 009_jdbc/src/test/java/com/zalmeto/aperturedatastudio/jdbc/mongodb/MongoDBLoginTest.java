package com.zalmeto.aperturedatastudio.jdbc.mongodb;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.bson.Document;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.p009.MongoStandIn;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Through DriverManager against the stand-in stubs.p009.MongoStandIn, a MongoDB server
 * that asks for a SCRAM-SHA-256 or PLAIN login (user reader, password s3cret).
 */
class MongoDBLoginTest {

    @TempDir
    Path dir;
    MongoServer server;
    String url;

    @BeforeEach
    void startServer() {
        MongoStandIn standIn = new MongoStandIn("reader:s3cret");
        standIn.resolveDatabase("shop").createCollectionOrThrowIfExists("orders")
                .addDocument(new Document("_id", 1).append("item", "pen"));
        server = new MongoServer(standIn);
        url = "jdbc:zalmeto:mongodb://127.0.0.1:" + server.bind().getPort() + ";DatabaseName=shop;SchemaMap=" + dir.resolve("map");
    }

    @AfterEach
    void stopServer() {
        server.shutdownNow();
    }

    private static String item(Connection c) throws SQLException {
        try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT ITEM FROM orders")) {
            assertTrue(rs.next());
            return rs.getString(1);
        }
    }

    /** The password reaches the login, by URL or by getConnection(url, user, password); SCRAM and PLAIN. */
    @Test
    void passwordLogsIn() throws Exception {
        try (Connection c = DriverManager.getConnection(url + ";User=reader;Password=s3cret")) {
            assertEquals("pen", item(c));
        }
        try (Connection c = DriverManager.getConnection(url, "reader", "s3cret")) {
            assertEquals("pen", item(c));
        }
        try (Connection c = DriverManager.getConnection(url + ";AuthenticationMethod=LDAP;SchemaMap=" + dir.resolve("ldap"), "reader", "s3cret")) {
            assertEquals("pen", item(c));
        }
        SQLException wrong = assertThrows(SQLException.class, () -> DriverManager.getConnection(url, "reader", "wrong"));
        assertEquals("28000", wrong.getSQLState());
    }

    /** The trace options of the URL reach the socket: the exchange is written to a trace file. */
    @Test
    void protocolTraceGoesToItsFile() throws Exception {
        try (Connection c = DriverManager.getConnection(url + ";DDTDBG.ProtocolTraceEnable=true;DDTDBG.ProtocolTraceFile=true;DDTDBG.ProtocolTraceLocation="
                + dir + ";DDTDBG.ProtocolTracePrefix=shop_", "reader", "s3cret")) {
            assertEquals("pen", item(c));
        }
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            Path trace = files.filter(f -> f.getFileName().toString().startsWith("shop_ProtocolTrace")).findFirst().orElseThrow();
            String text = Files.readString(trace, StandardCharsets.UTF_8);
            assertTrue(text.startsWith("Send:") && text.contains("Receive:"), text);
        }
    }

    /** The map's _CONFIGURATION table holds its configuration; SchemaHandler SAMPLE answers with it. */
    @Test
    void configurationTable() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("dv", url + ";User=reader;Password=s3cret");
        params.put("schema", "SHOP");
        JSONObject sample = new JSONObject(new MongoDBDriver().newSchemaHandler().getJSONResponse(params, "", "SAMPLE"));
        assertFalse(sample.has("error"), sample.toString());
        assertTrue(sample.getString("restContent").contains("<Object name=\"orders\">"), sample.toString());
    }

    /** An engine error of the connect comes back as an SQLException. */
    @Test
    void connectErrorIsAnSqlException() {
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";AuthenticationMethod=LDAP;User=reader"));
        assertEquals("08001", e.getSQLState());
    }

    /** A map kept from another login method is refused (9090) with its text. */
    @Test
    void mapOfAnotherLoginMethodIsRefusedWithItsText() throws Exception {
        DriverManager.getConnection(url, "reader", "s3cret").close();
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";AuthenticationMethod=LDAP", "reader", "s3cret"));
        assertEquals("The session options do not match those of the schema map: Existing: \"AuthenticationMethod=UserIDPassword\","
                + " Specified: \"AuthenticationMethod=LDAP\"", e.getMessage());
    }

    /** An option value not of its type is refused (9916) with its text. */
    @Test
    void optionValueOfAnotherTypeIsRefusedWithItsText() {
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";EnableDNSLookup=maybe", "reader", "s3cret"));
        assertEquals("The value of EnableDNSLookup is not valid: maybe", e.getMessage());
    }
}
