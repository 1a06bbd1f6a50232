package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.TaskTimer;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.PathResolver;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The registry of open engine databases (HSQLDB's DatabaseManager): each database by id and by the
 * key of its URL type and path, opened on first use and removed when it closes; and the timer
 * shared by the databases' periodic work and the driver's background tasks.
 */
public class DatabaseRegistry {

    private static final TaskTimer timer = new TaskTimer();
    private static final Map<Integer, Database> databasesById = new HashMap<Integer, Database>();
    private static final Map<String, Database> databasesByKey = new HashMap<String, Database>();
    private static int nextDatabaseId;

    private DatabaseRegistry() {
    }

    /** The timer of the databases' scheduled work. */
    public static TaskTimer getTimer() {
        return timer;
    }

    /** The timer of the driver's background tasks, such as draining the asynchronous log. */
    public static TaskTimer getScheduler() {
        return timer;
    }

    /**
     * Opens a session on the database of the URL type and path, opening the database first when
     * it is not open; with ifExists, a database that is not open fails with 465.
     */
    public static Session openSession(DatabaseURLType type, String path, HsqlProperties props, int offsetSeconds,
            boolean ifExists) {
        Database database = getDatabase(type, path, props, ifExists);
        return database.connect(props, offsetSeconds);
    }

    private static synchronized Database getDatabase(DatabaseURLType type, String path, HsqlProperties props,
            boolean ifExists) {
        String canonicalPath = canonicalPath(type, path);
        String key = "" + type + canonicalPath;
        Database database = databasesByKey.get(key);
        if (database == null) {
            if (ifExists) {
                throw SqlErrors.createWithArg(465, path);
            }
            database = new Database(type, path, canonicalPath, "jdbc:hsqldb:" + type + path, props, path);
            database.databaseId = nextDatabaseId++;
            databasesById.put(Integer.valueOf(database.databaseId), database);
            databasesByKey.put(key, database);
        }
        database.open();
        return database;
    }

    private static String canonicalPath(DatabaseURLType type, String path) {
        if (type != DatabaseURLType.S_FILE) {
            return path;
        }
        try {
            return PathResolver.resolveFile(path, null).getCanonicalPath();
        } catch (IOException e) {
            throw SqlErrors.createWithArg(9273, path);
        }
    }

    /** The session of the id in the open database of the id. */
    public static synchronized Session getSession(int databaseId, long sessionId) {
        Database database = databasesById.get(Integer.valueOf(databaseId));
        if (database == null || database.sessionManager == null) {
            throw SqlErrors.create(1303);
        }
        Session session = database.sessionManager.getSession(sessionId);
        if (session == null) {
            throw SqlErrors.create(1303);
        }
        return session;
    }

    public static Session openSession(int databaseId, long sessionId) {
        return getSession(databaseId, sessionId);
    }

    /** A session closed: its database closes if no session is left and it is set to. */
    public static void closeDatabase(Database database) {
        if (database != null) {
            database.closeIfIdle();
        }
    }

    public static synchronized void removeDatabase(Database database) {
        databasesById.remove(Integer.valueOf(database.databaseId));
        databasesByKey.remove(database.getUrlKey());
    }
}
