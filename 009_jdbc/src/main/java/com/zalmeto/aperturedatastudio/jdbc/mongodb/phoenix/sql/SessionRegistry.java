package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.HsqlProperties;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.rights.UserRights;

import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The open sessions of a catalog (after HSQLDB's SessionManager); session numbers are unique in
 * the engine, so a session can also be found by its number and its catalog's name.
 */
public class SessionRegistry {

    private static final AtomicLong SESSION_IDS = new AtomicLong();
    private static final Map<Long, SqlSession> ALL = new ConcurrentHashMap<>();

    private final Catalog catalog;
    private final Map<Long, SqlSession> sessions = new ConcurrentHashMap<>();

    SessionRegistry(Catalog catalog) {
        this.catalog = catalog;
    }

    /**
     * A new session of the catalog for the user the properties name, in the time zone they name
     * (else the zone of the offset). The first session takes the data sessions the catalog opened
     * with the schema map; each later one opens the map's data sessions again.
     */
    synchronized SqlSession newSession(HsqlProperties properties, int zoneOffsetSeconds) {
        ResultContext context = catalog.resultContext;
        if (context == null || context.getOwnerSession() != null) {
            context = catalog.metadataSource.open(properties, catalog);
        }
        String user = properties.getProperty("clouduser", "");
        UserRights rights = new UserRights(user, catalog.schemaManager.getDefaultSchemaName(), true, false);
        String zone = properties.getProperty("cloudclienttimezone");
        if (zone == null) {
            int minutes = zoneOffsetSeconds / 60;
            zone = String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
        }
        long id = SESSION_IDS.incrementAndGet();
        SqlSession session = new SqlSession(catalog, rights, true, catalog.readOnly, id, TimeZone.getTimeZone(zone).getID(),
                properties.getIntegerProperty("cloudquerytimeout", 0), context, catalog.getDefaultTempLimit());
        sessions.put(id, session);
        ALL.put(id, session);
        return session;
    }

    public void removeSession(SqlSession session) {
        sessions.remove(session.getSessionId());
        ALL.remove(session.getSessionId());
    }

    boolean isEmpty() {
        return sessions.isEmpty();
    }

    /** Closes every session still open. */
    void closeAll() {
        for (SqlSession session : sessions.values()) {
            session.close();
        }
        sessions.clear();
    }

    /** The open session of that number whose catalog has that unique name, or null. */
    public static SqlSession getSession(long sessionId, String databaseId) {
        SqlSession session = ALL.get(sessionId);
        if (session == null || (databaseId != null && !databaseId.equals(session.database.getUniqueName()))) {
            return null;
        }
        return session;
    }
}
