package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.IndexedMap;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ObjectList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.map.ValuePool;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowCursor;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of a session while it runs statements (HSQLDB's SessionContext): the transaction
 * settings, the savepoints, the statement running and its parameters, the cursors it opened and
 * the diagnostics of the last statement.
 */
public class SessionState {

    final SqlSession session;
    public Boolean autoCommit;
    public Boolean readOnly;
    public Boolean restrictedAccess = Boolean.FALSE;
    /** The savepoint names, each with the undo-log size when it was set. */
    public IndexedMap savepoints = new IndexedMap();
    /** The statement sequence number at each savepoint, in savepoint order. */
    public Timestamps savepointTimestamps = new Timestamps();
    public Number lastIdentity = ValuePool.INTEGER_0;
    public int maxRows;
    /** Nesting depth of routine calls; 0 for a statement the client sent. */
    public int depth;
    public Integer resultProperties;
    /** The number, the SQL state and the row count of the last statement. */
    public Object[] diagnostics = new Object[] {ValuePool.INTEGER_0, null, ValuePool.INTEGER_0};
    public CachedStatement currentStatement;
    /** The statement that applies row updates sent through an updatable result. */
    public ResultUpdateStatement updateStatement;
    /** The asynchronous fetch the current request reads for, or null. */
    public AsyncResultQueue asyncFetch;
    public int rowCount;
    public long rowNumber;
    private Object[] parameters = ValuePool.EMPTY_OBJECT_ARRAY;
    private ObjectList conditions;
    private final List<RowCursor> cursors = new ArrayList<>();
    /** The cursor each table source of the running statement reads its current row from. */
    private final java.util.IdentityHashMap<Object, RowCursor> sourceCursors = new java.util.IdentityHashMap<>();
    private final java.util.IdentityHashMap<Object, Object[]> sourceRows = new java.util.IdentityHashMap<>();

    public SessionState(SqlSession session) {
        this.session = session;
        this.updateStatement = new ResultUpdateStatement(session);
    }

    /** Sets the parameter values of the statement about to run and closes its earlier cursors. */
    public void setParameters(Object[] parameters) {
        this.parameters = parameters == null ? ValuePool.EMPTY_OBJECT_ARRAY : parameters;
        this.rowCount = 0;
        for (RowCursor cursor : cursors) {
            cursor.release();
        }
        cursors.clear();
        sourceCursors.clear();
        sourceRows.clear();
        this.conditions = null;
    }

    public Object[] getValues() {
        return parameters;
    }

    /** Registers a cursor of the running statement, released when the next statement starts. */
    public void add(RowCursor cursor) {
        cursors.add(cursor);
    }

    /** Makes the cursor the one the source's column references read their values from. */
    public void setCursor(Object source, RowCursor cursor) {
        sourceCursors.put(source, cursor);
    }

    public RowCursor cursorFor(Object source) {
        return sourceCursors.get(source);
    }

    /** Makes the row the one the source's column references read, in place of its cursor's; null clears it. */
    public void setRow(Object source, Object[] row) {
        if (row == null) {
            sourceRows.remove(source);
        } else {
            sourceRows.put(source, row);
        }
    }

    public Object[] rowFor(Object source) {
        return sourceRows.get(source);
    }

    /** Makes the row of a parameter batch the parameter values the running statement reads. */
    public void releaseRow(Object[] row) {
        this.parameters = row == null ? ValuePool.EMPTY_OBJECT_ARRAY : row;
    }

    /** The conditions the running statement collected for its sources, or null. */
    public ObjectList getConditions() {
        return conditions;
    }

    public void setConditions(ObjectList conditions) {
        this.conditions = conditions;
    }

    /** A list of longs, appended and removed at either end or by position. */
    public static final class Timestamps extends org.hsqldb.lib.LongDeque {

        public void addLong(long value) {
            addLast(value);
        }

        public long removeAt(int index) {
            return remove(index);
        }
    }
}
