package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

/**
 * The transaction control of a database (HSQLDB's TransactionManager): the sessions report the
 * steps of their statements and transactions to it, and it decides when a statement may run and
 * whether a transaction may commit.
 */
public abstract class DatabaseHelper {

    /** A new transaction id. */
    public abstract long nextTxId();

    /** A statement is about to run: sets the session's latch so it may go on. */
    public abstract void onStatement(Session session, CachedStatement statement);

    /** The session's statement starts running. */
    public abstract void onBegin(Session session);

    /** The session's statement failed: its row actions are undone. */
    public abstract void onCommit(Session session);

    /** The session's statement succeeded: its row actions join the transaction. */
    public abstract void onResult(Session session);

    /** The session's batch ended. */
    public abstract void onEnd(Session session);

    public abstract boolean canSavepoint(Session session);

    /** Ends the session's transaction with a commit; false when it must roll back instead. */
    public abstract boolean canCommit(Session session);

    /** Ends the session's transaction with a rollback. */
    public abstract void onRollback(Session session);

    /** Undoes the row actions after the savepoint at the index, which stays the last one. */
    public abstract void onSavepointRollback(Session session, int index);

    /** Counts changed rows of a table. */
    public abstract void onCounter(Session session, int tableId, long mod);

    /** A row is about to be written to a table's store: the action is recorded for undo. */
    public abstract void onPersist(Session session, Object catalog, Object store, Row row, int[] changedColumns);

    /** A row was written to a table's store. */
    public abstract void onPersistAfter(Session session, Object catalog, Object store, Row row, int[] changedColumns);
}
