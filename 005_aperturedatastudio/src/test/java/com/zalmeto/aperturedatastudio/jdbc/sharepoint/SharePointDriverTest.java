package com.zalmeto.aperturedatastudio.jdbc.sharepoint;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceDriver;
import com.zalmeto.aperturedatastudio.jdbcx.sharepoint.SharePointDataSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.odata.ODataStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The jobs through DriverManager and SharePointDataSource against the OData stand-in. */
class SharePointDriverTest {
    private static final File DATA = new File("../stubs/src/main/resources/stubs/odata");

    private static ODataStandIn standIn(String... settings) throws Exception {
        Properties p = new Properties();
        p.setProperty("pageSize", "2");
        for (String s : settings) {
            p.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        return ODataStandIn.start(0, DATA, p);
    }

    private static List<String> rows(ResultSet rs) throws SQLException {
        return ServiceDriver.rows(rs, " ");
    }

    @Test
    void sqlReadsFiltersJoinsAndWritesAnOData4Service(@TempDir Path map) throws Exception {
        try (ODataStandIn service = standIn("updateStatus=200");
             Connection c = DriverManager.getConnection(SharePointDriver.URL_PREFIX + "http://localhost:" + service.getPort()
                 + "/team;AuthenticationMethod=None;CreateMap=ForceNew;SchemaMap=" + map);
             Statement s = c.createStatement()) {
            assertEquals(List.of("2 Build", "3 Survey"), rows(s.executeQuery("SELECT id, title FROM tasks WHERE title LIKE '%u%' AND hours > 10 ORDER BY id")));
            assertEquals(List.of("O'Hara Review"), rows(s.executeQuery(
                "SELECT p.label, t.title FROM projects p JOIN tasks t ON t.projectId = p.id WHERE p.label = 'O''Hara'")));
            assertEquals(1, s.executeUpdate("INSERT INTO tasks (projectId, title, hours, done) VALUES (2, 'Ship', 6, false)"));
            assertEquals(1, s.executeUpdate("UPDATE tasks SET hours = 7 WHERE title = 'Ship'"));
            assertEquals(List.of("6 7"), rows(s.executeQuery("SELECT id, hours FROM tasks WHERE title = 'Ship'")));
            assertEquals(3, s.executeUpdate("UPDATE tasks SET done = true WHERE projectId = 2"));
            assertEquals(List.of("3 true", "5 true", "6 true"), rows(s.executeQuery("SELECT id, done FROM tasks WHERE projectId = 2 ORDER BY id")));
            assertEquals(2, s.executeUpdate("DELETE FROM tasks WHERE projectId = 2 AND hours < 10"));
            assertEquals(List.of("4"), rows(s.executeQuery("SELECT COUNT(*) FROM tasks")));
        }
    }

    @Test
    void mainPrintsTheTablesOfTheService(@TempDir Path map) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (ODataStandIn service = standIn()) {
            System.setOut(new PrintStream(printed, true));
            SharePointDriver.main(new String[] {"http://localhost:" + service.getPort() + "/team;AuthenticationMethod=None;CreateMap=ForceNew;SchemaMap=" + map});
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("TASKS [ID, PROJECTID, TITLE, HOURS, DONE]"), printed.toString());
    }

    @Test
    void noServiceUrlIsError9942(@TempDir Path map) {
        SQLException missing = assertThrows(SQLException.class,
            () -> DriverManager.getConnection(SharePointDriver.URL_PREFIX + ";AuthenticationMethod=None;CreateMap=ForceNew;SchemaMap=" + map));
        assertTrue(missing.getMessage().contains("[9942]"), missing.getMessage());
    }

    @Test
    void oauth2SendsTheTokenOfTheTokenUri(@TempDir Path map) throws Exception {
        try (ODataStandIn service = standIn("user=ann", "password=pw", "clientId=app", "clientSecret=s3cret")) {
            String url = SharePointDriver.URL_PREFIX + "http://localhost:" + service.getPort() + "/team;ClientID=app;TokenURI=http://localhost:"
                + service.getPort() + "/oauth2/token;CreateMap=ForceNew;SchemaMap=" + map;
            try (Connection c = DriverManager.getConnection(url + ";ClientSecret=s3cret"); Statement s = c.createStatement()) {
                assertEquals(List.of("1", "4"), rows(s.executeQuery("SELECT id FROM tasks WHERE done = true ORDER BY id")));
            }
            assertThrows(SQLException.class, () -> DriverManager.getConnection(url + ";ClientSecret=wrong"));
        }
    }

    @Test
    void odata2UpdateThroughTheDataSourceKeepsTheColumnsItDoesNotSet(@TempDir Path map) throws Exception {
        try (ODataStandIn service = standIn()) {
            SharePointDataSource ds = new SharePointDataSource();
            ds.setServiceURL("http://localhost:" + service.getPort() + "/store");
            ds.setAuthenticationMethod("None");
            ds.setCreateMap("ForceNew");
            ds.setSchemaMap(map.toString());
            try (Connection c = ds.getConnection(); Statement s = c.createStatement()) {
                assertEquals(1, s.executeUpdate("UPDATE Books SET Price = 12.25 WHERE ID = 3"));
                assertEquals(0, s.executeUpdate("INSERT INTO Books (ID, Title) SELECT ID + 100, Title FROM Books WHERE ID > 1000"));
                assertEquals(List.of("Ivanhoe 12.25 true"), rows(s.executeQuery("SELECT Title, Price, InStock FROM Books WHERE ID = 3")));
            }
        }
    }
}
