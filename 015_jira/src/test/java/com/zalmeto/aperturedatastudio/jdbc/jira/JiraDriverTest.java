package com.zalmeto.aperturedatastudio.jdbc.jira;

import com.zalmeto.aperturedatastudio.jdbc.jiratest.JiraTestDriver;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.ServiceDriver;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.rest.RestStandIn;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start through DriverManager; the SQL behind the checksum check (JiraTestDriver) against the REST stand-in's Jira data. */
class JiraDriverTest
{
    static final Path JIRA = Path.of("../stubs/src/main/resources/stubs/rest/jira");

    /**
     * DriverManager hands the URL to JiraDriver, whose session locates its table definitions through JiraConfig; the
     * bundled plain jira.rest does not meet the fixed checksum, so the connect ends in 9820 and its message.
     */
    @Test
    void connectChecksJiraRestAgainstItsChecksum(@TempDir Path map) throws Exception
    {
        String url = JiraDriver.PREFIX + "ServerName=http://localhost:1;SchemaMap=" + map;
        assertInstanceOf(JiraDriver.class, DriverManager.getDriver(url));
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
        assertEquals(9820, e.getErrorCode());
        assertTrue(e.getMessage().contains("checksum"), e.getMessage());
    }

    /** A map the test driver made names its driver (JiraTest); the start's connection on it still ends in 9820. */
    @Test
    void aMapOfTheTestDriverKeepsTheCheck(@TempDir Path map) throws Exception
    {
        try (RestStandIn jira = new RestStandIn(0, JIRA, "jira:secret"))
        {
            String options = "ServerName=http://localhost:" + jira.getPort() + ";User=jira;Password=secret;SchemaMap=" + map;
            DriverManager.getConnection(JiraTestDriver.PREFIX + options).close();
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(JiraDriver.PREFIX + options));
            assertEquals(9820, e.getErrorCode());
        }
    }

    static List<String> rows(ResultSet rs) throws SQLException
    {
        return ServiceDriver.rows(rs, " ");
    }

    static String url(RestStandIn jira, Path map, String options)
    {
        return JiraTestDriver.PREFIX + "ServerName=http://localhost:" + jira.getPort() + ";" + options + ";CreateMap=ForceNew;SchemaMap=" + map;
    }

    @Test
    void sqlPagesPushesTheKeyFiltersAndWrites(@TempDir Path map) throws Exception
    {
        System.setProperty("rest.put", "merge");
        try (RestStandIn jira = new RestStandIn(0, JIRA, "jira:secret");
             Connection c = DriverManager.getConnection(url(jira, map, "User=jira;Password=secret"));
             Statement s = c.createStatement())
        {
            int from = jira.getLog().size();
            assertEquals(List.of("WEB-1", "WEB-2", "WEB-3", "WEB-4", "WEB-5", "WEB-6", "WEB-7"), rows(s.executeQuery("SELECT key FROM issues ORDER BY id")));
            String search = "GET /rest/api/2/search?fields=id%2Ckey&maxResults=3&startAt=";
            assertEquals(List.of(search + 0, search + 3, search + 6), jira.getLog().subList(from, jira.getLog().size()));
            assertEquals(List.of("WEB-3 Red"), rows(s.executeQuery("SELECT key, customfield_10020 FROM issues WHERE id = '10003'")));
            assertTrue(jira.getLog().get(jira.getLog().size() - 1).startsWith("GET /rest/api/2/issue/10003?"), jira.getLog().toString());
            assertEquals(List.of("WEB-4"), rows(s.executeQuery("SELECT key FROM issues WHERE customfield_10020 = 'Red' AND customfield_10010 > 2")));
            assertEquals(List.of("Blue 3 9.0", "Green 2 4.0", "Red 2 10.0"),
                    rows(s.executeQuery("SELECT customfield_10020, COUNT(*), SUM(customfield_10010) FROM issues GROUP BY customfield_10020 ORDER BY 1")));
            assertEquals(1, s.executeUpdate("INSERT INTO issues (key, customfield_10020) VALUES ('WEB-8', 'Pink')"));
            assertEquals(1, s.executeUpdate("UPDATE issues SET customfield_10010 = 5 WHERE key = 'WEB-8'"));
            assertEquals(List.of("10008 5.0 Pink"), rows(s.executeQuery("SELECT id, customfield_10010, customfield_10020 FROM issues WHERE key = 'WEB-8'")));
            assertEquals(1, s.executeUpdate("DELETE FROM issues WHERE id = '10008'"));
            assertEquals(0, s.executeUpdate("DELETE FROM issues WHERE id = '10008'"));
            assertEquals(List.of("7"), rows(s.executeQuery("SELECT COUNT(*) FROM issues")));
        }
    }

    /** A 4xx answer without a rule is an error (9905), not rows: here the 401 of a wrong password on the first read. */
    @Test
    void aRefusedRequestFails(@TempDir Path map) throws Exception
    {
        try (RestStandIn jira = new RestStandIn(0, JIRA, "jira:secret");
             Connection c = DriverManager.getConnection(url(jira, map, "Config=custom.rest;User=jira;Password=wrong"));
             Statement s = c.createStatement())
        {
            SQLException e = assertThrows(SQLException.class, () -> s.executeQuery("SELECT id FROM issues").next());
            assertEquals(9905, e.getErrorCode());
            assertTrue(e.getMessage().contains("401"), e.getMessage());
        }
    }
}
