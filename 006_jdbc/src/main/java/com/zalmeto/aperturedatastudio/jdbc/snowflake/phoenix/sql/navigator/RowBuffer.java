package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ColumnLayout;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.QueryPlan;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.ResultCallback;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.util.Arrays;
import java.util.TreeMap;

/**
 * The rows of a result held in memory (HSQLDB's RowSetNavigatorData), with the set operations of
 * queries: rows compare column by column by their types, over a range of columns when one is set.
 * A subclass may keep the rows elsewhere, as the external sort does.
 */
public class RowBuffer extends ParameterBatch {

    protected static final Object[][] emptyRows = new Object[0][];

    protected final Session session;
    public final QueryPlan plan;
    private final ResultCallback meta;
    private ColumnLayout layout;
    private Object[][] rows = emptyRows;

    /** The largest row size seen, in bytes. */
    protected int maxRowSize;
    /** Whether rows compare over the columns from startColumn on only. */
    protected boolean ranged;
    protected int startColumn;
    protected int rangeColumnCount;
    /** The position of the reading of a subclass that keeps its rows itself. */
    protected int rowPosition = -1;
    /** The rows added so far, for dropping duplicates; null when duplicates are kept. */
    protected TreeMap<Object[], Object[]> seenRows;

    public RowBuffer(Session session, ResultCallback meta) {
        this.session = session;
        this.meta = meta;
        this.plan = null;
    }

    public RowBuffer(Session session, QueryPlan plan) {
        this.session = session;
        this.plan = plan;
        this.meta = null;
        if (plan.distinct || plan.distinctAll) {
            seenRows = new TreeMap<Object[], Object[]>(this::compare);
        }
    }

    private ColumnType typeAt(int i) {
        if (plan != null) {
            return i < plan.columns.length ? plan.columns[i].getType() : null;
        }
        return meta != null && i < meta.getColumnCount() ? meta.columnTypes[i] : null;
    }

    // ---------------------------------------------------------------- rows

    @Override
    public void add(Object[] row) {
        appendRow(row);
    }

    /** Appends a row at the end; a duplicate is dropped when the rows are distinct. */
    public void appendRow(Object[] row) {
        if (seenRows != null && seenRows.put(row, row) != null) {
            return;
        }
        if (size == rows.length) {
            rows = Arrays.copyOf(rows, Math.max(8, size * 2));
        }
        rows[size++] = row;
    }

    /** Adds a row in order, for a buffer whose rows are kept sorted; this one keeps them as added. */
    public void insertRow(Object[] row) {
        appendRow(row);
    }

    @Override
    public Object[] getCurrentRow() {
        return currentPos >= 0 && currentPos < size ? rows[currentPos] : null;
    }

    @Override
    public void clear() {
        rows = emptyRows;
        size = 0;
        if (seenRows != null) {
            seenRows.clear();
        }
        reset();
    }

    @Override
    public void release() {
        clear();
    }

    public boolean isOrdered() {
        return false;
    }

    /** The bytes the current row takes. */
    public int sizeOfCurrentRow() {
        Object[] row = getCurrentRow();
        if (row == null) {
            return 0;
        }
        int bytes = plan != null ? plan.rowSize(row) : 16 + 8 * row.length;
        maxRowSize = Math.max(maxRowSize, bytes);
        return bytes;
    }

    /** The number of rows, once all are added. */
    int prepareSize() {
        return size;
    }

    /** Makes the buffer ready to take rows in the session. */
    public void initialize(Session session) {
        reset();
    }

    /** Makes the buffer ready to be read. */
    public void prepareForRead(Session session) {
        reset();
    }

    /** Sets the sort order the rows are compared in. */
    public void initMetadata(Session session, ColumnLayout layout) {
        this.layout = layout;
    }

    /** Compares rows over the columns fromColumn to toColumn (exclusive) only. */
    public void onRangeChanged(int fromColumn, int toColumn) {
        ranged = true;
        startColumn = fromColumn;
        rangeColumnCount = toColumn - fromColumn;
    }

    /**
     * Orders two rows: by the sort keys when a sort order is set, else column by column over the
     * compared range; each column by its type, nulls first unless the order says otherwise.
     */
    public int compare(Object left, Object right) {
        Object[] a = (Object[]) left;
        Object[] b = (Object[]) right;
        if (layout != null && layout.columnCount > 0) {
            for (int k = 0; k < layout.columnCount; k++) {
                int i = layout.columnIndexes[k];
                int c = compareColumn(i, a[i], b[i], layout.nullsFirst[k] != layout.descending[k]);
                if (c != 0) {
                    return layout.descending[k] ? -c : c;
                }
            }
            return 0;
        }
        int start = ranged ? startColumn : 0;
        int end = ranged ? startColumn + rangeColumnCount : Math.min(a.length, b.length);
        for (int i = start; i < end; i++) {
            int c = compareColumn(i, a[i], b[i], true);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private int compareColumn(int i, Object x, Object y, boolean nullsFirst) {
        if (x == null || y == null) {
            if (x == y) {
                return 0;
            }
            return (x == null) == nullsFirst ? -1 : 1;
        }
        ColumnType type = typeAt(i);
        return (type == null ? ColumnType.UNTYPED : type).compareValues(session, x, y);
    }

    private boolean contains(RowBuffer other, Object[] row) {
        other.reset();
        while (other.next()) {
            if (compare(row, other.getCurrentRow()) == 0) {
                other.reset();
                return true;
            }
        }
        other.reset();
        return false;
    }

    private void keepRows(RowBuffer other, boolean inOther, boolean distinct) {
        Object[][] old = Arrays.copyOf(rows, size);
        clear();
        boolean[] used = new boolean[other.getSize()];
        for (Object[] row : old) {
            if (distinct) {
                if (contains(other, row) == inOther && !containsOwn(row)) {
                    appendRow(row);
                }
                continue;
            }
            int match = findUnused(other, row, used);
            if (inOther && match >= 0) {
                used[match] = true;
                appendRow(row);
            } else if (!inOther) {
                if (match >= 0) {
                    used[match] = true;
                } else {
                    appendRow(row);
                }
            }
        }
        reset();
    }

    private boolean containsOwn(Object[] row) {
        for (int i = 0; i < size; i++) {
            if (compare(row, rows[i]) == 0) {
                return true;
            }
        }
        return false;
    }

    private int findUnused(RowBuffer other, Object[] row, boolean[] used) {
        other.reset();
        int index = 0;
        try {
            while (other.next()) {
                if (!used[index] && compare(row, other.getCurrentRow()) == 0) {
                    return index;
                }
                index++;
            }
            return -1;
        } finally {
            other.reset();
        }
    }

    // ---------------------------------------------------------------- set operations

    /** UNION ALL: adds the other rows. */
    public void addAllRows(Session session, RowBuffer other) {
        other.reset();
        while (other.next()) {
            appendRow(other.getCurrentRow());
        }
        other.reset();
    }

    /** Adds the other rows, duplicates included. */
    public void addAllKeepingDuplicates(Session session, RowBuffer other) {
        TreeMap<Object[], Object[]> seen = seenRows;
        seenRows = null;
        try {
            addAllRows(session, other);
        } finally {
            seenRows = seen;
        }
    }

    /** EXCEPT: the distinct rows that the other rows do not have. */
    public void except(Session session, RowBuffer other) {
        keepRows(other, false, true);
    }

    /** EXCEPT ALL: each other row takes away one equal row. */
    public void exceptWith(Session session, RowBuffer other) {
        keepRows(other, false, false);
    }

    /** INTERSECT: the distinct rows that the other rows have too. */
    public void intersect(Session session, RowBuffer other) {
        keepRows(other, true, true);
    }

    /** INTERSECT ALL: each row as often as both have it. */
    public void intersectWith(Session session, RowBuffer other) {
        keepRows(other, true, false);
    }
}
