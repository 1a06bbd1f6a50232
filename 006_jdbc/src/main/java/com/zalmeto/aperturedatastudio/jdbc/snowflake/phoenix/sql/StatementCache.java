package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;

import java.util.HashMap;
import java.util.Map;

/**
 * A session's prepared statements by id (HSQLDB's StatementManager): acquire compiles the text of a
 * prepare or bulk request into a statement under a new id, and the driver then names it by that id
 * until it frees it.
 */
public class StatementCache {

    /** The mode of a prepare request. */
    static final int PREPARE = 37;

    private final Database database;
    private final Map<Long, CachedStatement> statements = new HashMap<Long, CachedStatement>();
    private long nextId = 1;

    public StatementCache(Database database) {
        this.database = database;
    }

    /** Compiles the request's text, registers the statement under a new id and returns it. */
    public synchronized CachedStatement acquire(Session session, QueryResult request) {
        CachedStatement cs = session.parse(request.getSqlText(), request.queryFlags);
        cs.lastUsed = database.identifiers.schemaVersion;
        cs.applyArgs(request.getRowsArg(), request.getTimeoutArg());
        if (request.mode == PREPARE && cs instanceof NativeStatement && !(cs instanceof NativeCallStatement)) {
            ((NativeStatement) cs).prepare(session);
        }
        cs.setId(nextId++);
        statements.put(cs.getId(), cs);
        return cs;
    }

    /** The statement registered under the id, null when there is none. */
    public synchronized CachedStatement getById(Session session, long id) {
        return statements.get(id);
    }

    public synchronized void release(long id) {
        statements.remove(id);
    }

    public synchronized void reset() {
        statements.clear();
    }
}
