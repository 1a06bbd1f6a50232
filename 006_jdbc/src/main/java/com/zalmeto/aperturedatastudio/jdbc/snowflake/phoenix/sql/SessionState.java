package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ObjectList;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.Cursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ByteArrayValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.DateTimeValue;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.SecondsAndNanos;

import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The per-session execution context (HSQLDB's SessionContext): the transaction characteristics,
 * the statement running and its parameter values, the nesting depth of routine calls, the
 * savepoints with the undo-log position and transaction each was set at, and the diagnostics of
 * the last statement.
 */
public class SessionState {

    /** The diagnostics slots of lastResults (HSQLDB's diagnostics variables): 2 is the row count. */
    static final int DIAGNOSTICS_COUNT = 3;

    final Session session;

    public Boolean autoCommit = Boolean.TRUE;
    public Boolean readOnly = Boolean.FALSE;
    /** Set when nested calls may no longer run statements. */
    public Boolean nestedRejected = Boolean.FALSE;
    public CachedStatement currentStatement;
    /**
     * The statement that applies updates to the rows of an open result. The results come from the
     * data source, which keeps them read-only, so it refuses every update.
     */
    public CachedStatement updateBatch = new CachedStatement(0, CachedStatement.X_SQL_DATA_CHANGE) {
        @Override
        public QueryResult executeNative(Session session) {
            return QueryResult.failed(SqlErrors.createError(3600, "the result is read-only"));
        }
    };
    public AsyncContext cursorLoader;
    public int maxRows;
    /** The nesting depth of routine calls; 0 at the top level. */
    public int depth;
    /** The row of a batch being processed, from 1. */
    public int currentRow;
    /** The rows the running query has read from the data source. */
    public int rowCount;
    /** The last generated identity value. */
    public Number lastNumber;
    public Object[] lastResults = new Object[DIAGNOSTICS_COUNT];
    /** The arguments of the statement or routine call running: its parameter values. */
    public Object[] results = new Object[0];
    /** The connection state of the query running, when it keeps one. */
    public Object current;
    /** Savepoint names with the undo-log size at each. */
    public SavepointNames savepointNames = new SavepointNames();
    /** The transaction counter at each savepoint, in the order of savepointNames. */
    public SavepointLog savepointLog = new SavepointLog();

    /** The cursors the running statement reads the current rows of its tables from. */
    private ObjectList conditions;
    private final java.util.IdentityHashMap<Object, Cursor> rangeCursors = new java.util.IdentityHashMap<>();

    public SessionState(Session session) {
        this.session = session;
    }

    /** Binds the parameter values of the statement about to run; the cursors of the one before go. */
    public void bindParams(Object[] params) {
        results = params == null ? new Object[0] : params;
        rowCount = 0;
        rangeCursors.clear();
    }

    /** Binds the parameter values of the batch row about to run. */
    public void notifyResult(Object[] params) {
        bindParams(params);
    }

    /**
     * The parameter values as the data source's driver binds them: the engine's dates, timestamps
     * and times as java.sql values of their wall-clock time (a DATE parameter as a date), binary
     * values as bytes; other values as they are.
     */
    public Object[] getParameterValues() {
        ColumnType[] types = currentStatement == null ? null : currentStatement.getParameterTypes();
        Object[] values = results.clone();
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof DateTimeValue) {
                LocalDateTime local = ((DateTimeValue) values[i]).local();
                boolean date = types != null && i < types.length && types[i].getSqlType() == Types.DATE;
                values[i] = date ? java.sql.Date.valueOf(local.toLocalDate()) : Timestamp.valueOf(local);
            } else if (values[i] instanceof SecondsAndNanos) {
                SecondsAndNanos time = (SecondsAndNanos) values[i];
                values[i] = Time.valueOf(LocalTime.ofSecondOfDay(Math.floorMod(time.getSeconds() + time.getZone(), 86400)));
            } else if (values[i] instanceof ByteArrayValue) {
                values[i] = ((ByteArrayValue) values[i]).getBytes();
            }
        }
        return values;
    }

    /** Sets the conditions of the query about to run. */
    public void setConditions(ObjectList conditions) {
        this.conditions = conditions;
    }

    /** The conditions of the query running, null when it has none. */
    public ObjectList getConditions() {
        return conditions;
    }

    /** Makes the cursor the one the running statement reads the current row of its table from. */
    public void register(Object cursor) {
        rangeCursors.put(BaseTable.ownerOf((Cursor) cursor), (Cursor) cursor);
    }

    /** The cursor over the table registered last, null when none is. */
    public Cursor cursorFor(BaseTable table) {
        return rangeCursors.get(table);
    }

    /** Names in the order set, each with an Integer value. */
    public static final class SavepointNames {
        private final List<String> names = new ArrayList<String>();
        private final List<Integer> values = new ArrayList<Integer>();

        public int indexOf(String name) {
            return names.indexOf(name);
        }

        public Integer get(int index) {
            return values.get(index);
        }

        public void put(String name, Integer value) {
            int i = names.indexOf(name);
            if (i < 0) {
                names.add(name);
                values.add(value);
            } else {
                values.set(i, value);
            }
        }

        public void remove(String name) {
            int i = names.indexOf(name);
            if (i >= 0) {
                remove(i);
            }
        }

        public void remove(int index) {
            names.remove(index);
            values.remove(index);
        }

        public int size() {
            return names.size();
        }

        public void clear() {
            names.clear();
            values.clear();
        }
    }

    /** A list of longs (HSQLDB's LongDeque). */
    public static final class SavepointLog {
        private long[] items = new long[8];
        private int size;

        public void add(long value) {
            if (size == items.length) {
                items = Arrays.copyOf(items, size * 2);
            }
            items[size++] = value;
        }

        public long get(int index) {
            if (index >= size) {
                throw new IndexOutOfBoundsException(index + " >= " + size);
            }
            return items[index];
        }

        public void removeAt(int index) {
            if (index >= size) {
                throw new IndexOutOfBoundsException(index + " >= " + size);
            }
            System.arraycopy(items, index + 1, items, index, size - index - 1);
            size--;
        }

        public void removeLast() {
            if (size > 0) {
                size--;
            }
        }

        public int size() {
            return size;
        }

        public void clear() {
            size = 0;
        }
    }
}
