package com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.isql;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class IsqlSessionTest {

    @Test
    void failedConnectIsReportedAndListingNeedsAConnection() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (IsqlSession session = new IsqlSession(new IsqlConsole(new PrintStream(out, true, "UTF-8")))) {
            session.setPassword("secret");
            // a URL without "jdbc:" gets the default prefix
            session.connect("jdbc:nosuchdriver:", "//host:1", 10);
            assertNull(session.connection);
            session.listTables("%", "%");
        }
        String[] lines = out.toString(StandardCharsets.UTF_8).split("\\R");
        assertEquals("Password ******", lines[0]);
        assertEquals("Connecting jdbc:nosuchdriver://host:1...", lines[1]);
        assertTrue(lines[2].startsWith("Error [08001]"), lines[2]);
        assertEquals("Warning: " + IsqlSession.NOT_CONNECTED_MESSAGE, lines[3]);
    }
}
