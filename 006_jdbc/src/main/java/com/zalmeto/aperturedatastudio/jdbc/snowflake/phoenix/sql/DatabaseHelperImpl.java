package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Transaction control without row locks: the rows live in the data source, which isolates the
 * sessions' work itself, so a statement never waits here. A session's row actions are kept in its
 * undo log until its transaction ends, so failed statements and savepoint rollbacks can drop them.
 */
public class DatabaseHelperImpl extends DatabaseHelper {

    private final AtomicLong txIds = new AtomicLong();
    private final Set<Session> inTransaction = ConcurrentHashMap.newKeySet();
    private final Map<Object, Long> changes = new ConcurrentHashMap<Object, Long>();

    public DatabaseHelperImpl(Database database) {
    }

    @Override
    public long nextTxId() {
        return txIds.incrementAndGet();
    }

    @Override
    public void onStatement(Session session, CachedStatement statement) {
        session.lock.signal(0);
    }

    @Override
    public void onBegin(Session session) {
        inTransaction.add(session);
    }

    @Override
    public void onCommit(Session session) {
        truncate(session, session.rowCountMark);
    }

    @Override
    public void onResult(Session session) {
        session.rowCountMark = session.undoLog.size();
    }

    @Override
    public void onEnd(Session session) {
        session.rowCountMark = session.undoLog.size();
    }

    @Override
    public boolean canSavepoint(Session session) {
        return !session.abortRequested;
    }

    @Override
    public boolean canCommit(Session session) {
        inTransaction.remove(session);
        return !session.abortRequested;
    }

    @Override
    public void onRollback(Session session) {
        session.undoLog.clear();
        session.abortRequested = false;
        inTransaction.remove(session);
    }

    @Override
    public void onSavepointRollback(Session session, int index) {
        SessionState state = session.state;
        int start = state.savepointNames.get(index).intValue();
        while (state.savepointNames.size() > index + 1) {
            state.savepointNames.remove(state.savepointNames.size() - 1);
            state.savepointLog.removeLast();
        }
        truncate(session, start);
    }

    @Override
    public void onCounter(Session session, int tableId, long mod) {
        changes.merge(Integer.valueOf(tableId), Long.valueOf(mod), Long::sum);
    }

    @Override
    public void onPersist(Session session, Object catalog, Object store, Row row, int[] changedColumns) {
        session.undoLog.add(row);
    }

    @Override
    public void onPersistAfter(Session session, Object catalog, Object store, Row row, int[] changedColumns) {
        changes.merge(catalog, Long.valueOf(1L), Long::sum);
    }

    private static void truncate(Session session, int size) {
        while (session.undoLog.size() > size) {
            session.undoLog.remove(session.undoLog.size() - 1);
        }
        session.rowCountMark = Math.min(session.rowCountMark, size);
    }
}
