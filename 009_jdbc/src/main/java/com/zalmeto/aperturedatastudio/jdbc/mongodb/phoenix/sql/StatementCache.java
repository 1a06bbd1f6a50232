package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;

import java.util.HashMap;
import java.util.Map;

/**
 * The prepared statements of a session (HSQLDB's StatementManager), by id and by SQL text. A
 * statement compiled before the last schema change is compiled again when it is asked for.
 */
public class StatementCache {

    final Catalog database;
    private final Map<Long, CachedStatement> statements = new HashMap<>();
    private final Map<String, Long> ids = new HashMap<>();
    private final Map<Long, Integer> useCounts = new HashMap<>();
    private long nextId = 1;

    public StatementCache(Catalog database) {
        this.database = database;
    }

    /** Forgets all prepared statements. */
    public synchronized void reset() {
        statements.clear();
        ids.clear();
        useCounts.clear();
    }

    /**
     * The statement for the SQL text of a prepare request, compiled if it is not prepared yet, and
     * counted as used once more.
     */
    public synchronized CachedStatement acquire(SqlSession session, QueryResult request) {
        String sql = request.getMainString();
        Long id = ids.get(sql);
        CachedStatement statement = id == null ? null : getStatement(session, id);
        if (statement == null) {
            statement = session.parse(sql, request.getStatementType());
            statement.setGeneratedColumnInfo(request.getGeneratedKeyMode(), request.getGeneratedKeyColumns());
            id = nextId++;
            statement.setId(id);
            statement.setSql(sql);
            statements.put(id, statement);
            ids.put(sql, id);
        }
        useCounts.merge(id, 1, Integer::sum);
        return statement;
    }

    /**
     * The prepared statement with the id, compiled again when the schema changed since; null when
     * there is none or it no longer compiles.
     */
    public synchronized CachedStatement getStatement(SqlSession session, long id) {
        CachedStatement statement = statements.get(id);
        if (statement == null) {
            return null;
        }
        if (statement.compileTimestamp < database.schemaManager.schemaChangeTimestamp) {
            try {
                CachedStatement fresh = session.parse(statement.getSql(), statement.getType());
                fresh.setId(id);
                fresh.setSql(statement.getSql());
                fresh.setGeneratedColumnInfo(statement.getGeneratedKeyMode(), statement.getGeneratedResultMetaData());
                statements.put(id, fresh);
                statement = fresh;
            } catch (SqlException e) {
                return null;
            }
        }
        return statement;
    }

    /** Counts one use of the statement less; the last release forgets it. */
    public synchronized void release(long id) {
        Integer uses = useCounts.get(id);
        if (uses == null || uses <= 1) {
            CachedStatement statement = statements.remove(id);
            useCounts.remove(id);
            if (statement != null) {
                ids.remove(statement.getSql());
            }
        } else {
            useCounts.put(id, uses - 1);
        }
    }
}
