package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.rights.GrantSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sessions of a database (HSQLDB's SessionManager): the users' sessions by id, and the
 * database's own system and large-object sessions, which run on the adapter context the database
 * opened.
 */
public class SessionManager {

    private final Database database;
    private final AdapterContext context;
    private final Map<Long, Session> sessions = new LinkedHashMap<Long, Session>();
    private long nextId = 1;
    private Session systemSession;
    private Session lobSession;

    public SessionManager(Database database, AdapterContext context) {
        this.database = database;
        this.context = context;
    }

    /** Opens a user's session; offset is the client's time zone offset in seconds. */
    public synchronized Session newSession(Database db, GrantSet user, boolean readOnly, boolean autoCommit,
            String timeZoneId, int offset, AdapterContext adapterContext, int depth) {
        Session session = new Session(db, user, autoCommit, readOnly, nextId++, timeZoneId, offset, adapterContext,
            depth);
        sessions.put(Long.valueOf(session.getId()), session);
        return session;
    }

    /** A new session of the database itself, not registered with the users' ones. */
    public synchronized Session newSystemSession() {
        return new Session(database, database.grantStore.systemUser(), true, false, nextId++, null, 0, context, -1);
    }

    public synchronized Session getSystemSession() {
        if (systemSession == null) {
            systemSession = newSystemSession();
        }
        return systemSession;
    }

    public synchronized Session getLobSession() {
        if (lobSession == null) {
            lobSession = newSystemSession();
        }
        return lobSession;
    }

    public synchronized Session getSession(long id) {
        return sessions.get(Long.valueOf(id));
    }

    public synchronized void unregister(Session session) {
        sessions.remove(Long.valueOf(session.getId()));
    }

    /** Whether no user session is open. */
    public synchronized boolean isEmpty() {
        return sessions.isEmpty();
    }

    public void closeAllSessions() {
        List<Session> open;
        synchronized (this) {
            open = new ArrayList<Session>(sessions.values());
        }
        for (Session session : open) {
            session.close();
        }
    }

    /** Closes the users' sessions, then the database's own. */
    public synchronized void close() {
        closeAllSessions();
        if (systemSession != null) {
            systemSession.close();
            systemSession = null;
        }
        if (lobSession != null) {
            lobSession.close();
            lobSession = null;
        }
    }
}
