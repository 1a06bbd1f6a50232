package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;

import java.util.Arrays;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The catalog's event log (after HSQLDB's SQL log): sessions, statements and transaction ends,
 * written to the catalog's logger at the level the database property sql.log_level sets (0 none,
 * 1 transactions and sessions, 2 also statements, 3 also their parameters).
 */
public class EventLog {

    private final Catalog catalog;
    private final Logger logger;
    private final int logLevel;

    EventLog(Catalog catalog, HsqlProperties properties) {
        this.catalog = catalog;
        this.logger = catalog.logger;
        this.logLevel = properties.getIntegerProperty("sql.log_level", 0);
    }

    public int getLogLevel() {
        return logLevel;
    }

    /** The directory of the catalog's temporary files: beside a file catalog, none in memory. */
    public String getTempDirectoryPath() {
        return catalog.urlType == DatabaseURLType.S_FILE ? catalog.path + ".tmp" : null;
    }

    public void logSessionEvent(SqlSession session, String event) {
        if (logLevel > 0) {
            logger.log(Level.INFO, "session " + session.getSessionId() + " " + event);
        }
    }

    public void logStatement(SqlSession session, CachedStatement statement, Object[] parameters, QueryResult result, int level) {
        if (logLevel >= level) {
            String line = "session " + session.getSessionId() + " " + statement.getSql();
            if (logLevel >= 3 && parameters != null && parameters.length > 0) {
                line += " " + Arrays.toString(parameters);
            }
            logger.log(Level.INFO, line);
        }
    }

    public void logTransaction(SqlSession session, TransactionMarker marker, String name, QueryResult result, int level) {
        if (logLevel >= level) {
            logger.log(Level.INFO, "session " + session.getSessionId() + " " + marker + (name == null ? "" : " " + name));
        }
    }

    public void logWarning(String message) {
        logger.log(Level.WARNING, message);
    }

    /** Writes a line a session kept until its transaction ended. */
    public void writeDeferred(SqlSession session, PendingLogEntry entry) {
        if (logLevel >= entry.level) {
            logger.log(Level.INFO, "session " + session.getSessionId() + " " + entry.text);
        }
    }

    /** The log goes to the logger's handlers and never grows a file of its own. */
    public boolean needsCheckpoint() {
        return false;
    }

    /** Makes the logger's handlers write out what they hold. */
    void checkpoint() {
        for (Handler handler : logger.getHandlers()) {
            handler.flush();
        }
    }
}
