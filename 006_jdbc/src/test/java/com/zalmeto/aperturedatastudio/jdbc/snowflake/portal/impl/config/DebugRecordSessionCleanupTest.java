package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DebugRecordSessionCleanupTest {

    @Test
    void endOfSessionDeletesItsRecording() throws Exception {
        UUID id = UUID.randomUUID();
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "portal_logs");
        Files.createDirectories(dir);
        Path rec = Files.writeString(dir.resolve(id + ".rec"), "recorded");
        Path other = Files.writeString(dir.resolve(UUID.randomUUID() + ".rec"), "other");
        try {
            new DebugRecordSessionCleanupCore(id, "test.portal").onUnbound("s1");
            assertFalse(Files.exists(rec));
            assertTrue(Files.exists(other));
            // a second end of the same session finds nothing and does not fail
            new DebugRecordSessionCleanupCore(id, "test.portal").onUnbound(null);
        } finally {
            Files.deleteIfExists(rec);
            Files.deleteIfExists(other);
        }
    }
}
