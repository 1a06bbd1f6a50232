/*
 * Deletes one debug record file, named after the stored UUID with a .rec suffix inside a
 * portal_logs folder under the directory TempFileFactory reports, when onUnbound is called with
 * the id of the session that ended. The javax and jakarta listener wrappers each own one instance
 * and forward their unbind callback to it. Only the logger name and the UUID are kept, and the
 * logger is looked up by name on each call. Progress goes to that logger at INFO, and a failed
 * deletion is logged at SEVERE instead of being thrown.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.config;

import com.ddtek.portal.api.DriverServletListener;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.util.DebugLogger;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.TempFileFactory;

import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugRecordSessionCleanupCore implements DriverServletListener, Serializable {

    private final String loggerName;
    /**
     * Fixed at construction and picks the file name; a UUID u maps to u.rec.
     */
    private final UUID debugRecordId;

    /**
     * Create the listener.
     *
     * @param id         the unique uuid of the debug record.
     * @param loggerName the public java logger name.
     */
    public DebugRecordSessionCleanupCore(UUID id, String loggerName) {
        this.loggerName = loggerName;
        debugRecordId = id;
    }

    /* Remove debug record log file on session destroyed */
    public void onUnbound(String sessionId) {
        final DebugLogger logger = new DebugLogger(Logger.getLogger(loggerName));
        // The message is only built when INFO logging is enabled.
        if (logger.isInfoLoggable()) {
            logger.startLogMessage()
                    .addLogPair("sessionId", sessionId)
                    .log(Level.INFO, "sessionDestroyed");
        }

        // Built outside the try, so an exception thrown while forming this path is not caught
        // below and reaches the caller.
        final Path debugRecordFilePath = Paths.get(TempFileFactory.getTempDirectory(), "portal_logs");

        // Exceptions from resolving or deleting the file are caught and logged, so the unbind
        // callback does not fail because of them.
        try {
            // Delete log for current debug record on session destroyed;
            final Path recordFilePath = debugRecordFilePath.resolve(debugRecordId + ".rec");

            // A missing file is not an error: nothing is deleted and only the start message has
            // been logged.
            if (Files.exists(recordFilePath)) {
                Files.delete(recordFilePath);

                if (logger.isInfoLoggable()) {
                    logger.startLogMessage().addLogPair("sessionId", sessionId).addLogPair("debugRecordId", debugRecordId.toString())
                            .log(Level.INFO, recordFilePath + " was deleted successfully");
                }
            }
        } catch (Exception e) {
            if (logger.isSevereLoggable()) {
                logger.startLogMessage().addLogPair("sessionId", sessionId).addLogPair("DebugRecordId", debugRecordId.toString())
                        .addException(e, true)
                        .log(Level.SEVERE, "Failed to delete debug record log file " + debugRecordId + ".rec from " + debugRecordFilePath);
            }
        }
    }

    public UUID getDebugRecordId() {
        return debugRecordId;
    }

    public String getLoggerName() {
        return loggerName;
    }
}
