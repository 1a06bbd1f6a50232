package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class AsyncLoggerTest {

    @Test
    void queuedEntryIsPublishedByTheBackgroundDrainer() throws InterruptedException {
        LinkedBlockingQueue<LogRecord> published = new LinkedBlockingQueue<>();
        Logger logger = Logger.getLogger("test.async." + System.nanoTime());
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                published.add(record);
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });

        AsyncLogger log = new AsyncLogger(logger);
        log.setSynchronous(false);
        log.startLogMessage("queued").log(Level.INFO, "src");

        LogRecord record = published.poll(5, TimeUnit.SECONDS);
        assertNotNull(record, "the 50 ms drainer never ran");
        assertEquals("src", record.getSourceMethodName());
        assertEquals(Level.INFO, record.getLevel());
        assertNull(published.poll(200, TimeUnit.MILLISECONDS));
    }
}
