package com.zalmeto.aperturedatastudio.jdbc.jira;

import org.junit.jupiter.api.Test;

import java.sql.DriverManager;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JiraLocalTest
{
    /**
     * Job 1: DriverManager hands the URL to JiraLocal, whose JiraFactory session starts loading the Jira metadata; the
     * session's JiraConfig checks jira.rest first, and the shipped plain file does not meet the fixed checksum.
     */
    @Test
    void connectChecksJiraRestAgainstItsChecksum() throws Exception
    {
        String url = JiraLocal.PREFIX + "ServerName=http://localhost:1";
        assertInstanceOf(JiraLocal.class, DriverManager.getDriver(url));
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(url));
        assertEquals(9820, e.getErrorCode());
    }
}
