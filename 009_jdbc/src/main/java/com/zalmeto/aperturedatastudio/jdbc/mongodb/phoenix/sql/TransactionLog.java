package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The transactions of the sessions over the engine's own tables (after HSQLDB's transaction
 * manager in its simplest, locking-free form): each row written or deleted is logged in the
 * session's undo log, and a rollback undoes the logged changes back to a point. Changes to source
 * tables go to the data sessions and are not logged here.
 */
public class TransactionLog {

    private final AtomicLong timestamps = new AtomicLong();

    /** A logged change: the row added to (inserted) or removed from the store. */
    static final class RowAction {
        final PersistHandle store;
        final Row row;
        final boolean inserted;

        RowAction(PersistHandle store, Row row, boolean inserted) {
            this.store = store;
            this.row = row;
            this.inserted = inserted;
        }

        void undo(SqlSession session) {
            if (inserted) {
                store.writeRow(session, row);
            } else {
                store.indexRow(session, row);
            }
        }
    }

    public long nextTimestamp() {
        return timestamps.incrementAndGet();
    }

    public void beginTransaction(SqlSession session) {
        session.undoLog.clear();
        session.pendingCount = 0;
    }

    /** A statement starts: its changes are logged from the current end of the undo log. */
    public void beginAction(SqlSession session, CachedStatement statement) {
        session.pendingCount = session.undoLog.size();
    }

    /** The statement gets its timestamp, later than every earlier statement's. */
    public void beginActionResume(SqlSession session) {
        session.statementSequence = nextTimestamp();
    }

    /** A failed statement's changes are undone. */
    public void rollbackAction(SqlSession session) {
        rollbackPartial(session, session.pendingCount, session.statementSequence);
    }

    /** A statement ended: its changes stay logged until the transaction ends. */
    public void completeActions(SqlSession session) {
        session.pendingCount = session.undoLog.size();
    }

    /** The engine's own tables are in memory and shared by no other transaction: nothing can conflict. */
    public boolean prepareCommit(SqlSession session) {
        return !session.isClosed();
    }

    public boolean commitTransaction(SqlSession session) {
        session.undoLog.clear();
        session.pendingCount = 0;
        return true;
    }

    public void rollback(SqlSession session) {
        rollbackPartial(session, 0, 0);
    }

    /** Undoes the changes made since the savepoint at the index was set. */
    public void rollbackSavepoint(SqlSession session, int index) {
        Object size = session.state.savepoints.get(index);
        rollbackPartial(session, ((Number) size).intValue(), session.state.savepointTimestamps.get(index));
    }

    /** Undoes the logged changes from position start on, last first, and drops them from the log. */
    public void rollbackPartial(SqlSession session, int start, long timestamp) {
        for (int i = session.undoLog.size() - 1; i >= start; i--) {
            ((RowAction) session.undoLog.get(i)).undo(session);
            session.undoLog.remove(i);
        }
        if (session.pendingCount > session.undoLog.size()) {
            session.pendingCount = session.undoLog.size();
        }
    }

    /** The row is about to leave the store: a rollback puts it back. */
    public void beforeRowChange(SqlSession session, BaseTable table, PersistHandle store, Row row, int[] changedColumns) {
        session.undoLog.add(new RowAction(store, row, false));
    }

    /** The row was added to the store: a rollback removes it. */
    public void afterRowChange(SqlSession session, BaseTable table, PersistHandle store, Row row, int[] changedColumns) {
        session.undoLog.add(new RowAction(store, row, true));
    }
}
