package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class JniCommunicatorTest {

    @Test
    void shortRequestsAreAnsweredWithFinestLogging() {
        Logger logger = Logger.getLogger("datadirect.cloud.drivercommunication.jnitest");
        logger.setLevel(Level.FINEST);
        JniCommunicator jni = new JniCommunicator("jnitest", null);
        for (byte[] request : new byte[][] {{1, 0, 0}, {1, 0, 0, 0, 99}}) {
            assertEquals("ABORT", new String(jni.execute(request), 20, 5, StandardCharsets.US_ASCII));
        }
        assertDoesNotThrow(() -> jni.execute(new byte[] {31, 0, 0, 0, 5}));
    }
}
