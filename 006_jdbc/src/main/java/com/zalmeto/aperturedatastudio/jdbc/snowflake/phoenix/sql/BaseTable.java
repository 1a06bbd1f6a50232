package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Hooks.Listener;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.NameManager.NameFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ExecutionListener;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.HashSet;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.RowList;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.Cursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.CursorSource;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table as one statement reads it (HSQLDB's RangeVariable): the table, its alias and column
 * aliases, the columns the statement uses, the conditions of its joins (startRanges) and of the
 * WHERE clause (endRanges), and whether it is the outer side of a join. Its cursor walks the rows
 * the table holds; the current row is what the statement's column references read.
 */
public class BaseTable {

    /** The table read; a cached table swaps in the copy of the source's rows it made. */
    protected BatchStatementSpec activeTable;
    /** The table read, as the statement was compiled against it. */
    public BatchStatementSpec schema;
    final NameFactory alias;
    /** The column aliases, by position; null when the columns go by their own names. */
    ExecutionListener columnNames;
    final NameFactory[] columnAliasNames;
    /** The columns the statement reads. */
    boolean[] columnNeeded;
    /** The row of nulls read when the table has no current row (the outer side of a join). */
    Object[] defaultRow;
    /** The columns rows are told apart by when read (null: all). */
    boolean[] rowFilter;
    IndexRangeCondition[] startRanges;
    IndexRangeCondition[] endRanges;
    /** LEFT / RIGHT outer join. */
    boolean startUnbounded;
    boolean endUnbounded;
    /** The table's rows are kept when the other side of a join has none for them. */
    boolean preserved;
    /** The table's rows are restricted by the other side of a join. */
    boolean restricted;
    /** The rows held are still valid and are read again instead of fetched. */
    public boolean cached;
    /** The refresh mode of the table's cache. */
    public int mode;
    /** The kind of the table (HSQLDB's TableBase types). */
    int resultType;
    /** The condition of the table's join, ANDed from all added. */
    ExpressionNode predicate;
    final int rangePosition;
    int rowLimit;
    OrderByExpression sortOrder;
    OrderByExpression[] sortKeys;
    private final Map<String, ExpressionNode> namedColumns = new HashMap<>();

    public BaseTable(Catalog table, NameFactory name, ExecutionListener context, NameFactory[] references,
            Listener hook) {
        this.activeTable = (BatchStatementSpec) table;
        this.schema = activeTable;
        this.alias = name;
        this.columnNames = context;
        this.columnAliasNames = references;
        this.rangePosition = hook == null ? 0 : hook.nextRangeIndex();
        int count = activeTable.getColumnCount();
        this.columnNeeded = new boolean[count];
        this.defaultRow = new Object[count];
        this.resultType = activeTable instanceof TempTable ? ((TempTable) activeTable).kind : 5;
        resetConditions();
    }

    /** The rows held are no longer valid. */
    void invalidate() {
        cached = false;
    }

    boolean canRefresh() {
        return false;
    }

    /** Whether the table is a source table whose rows are fetched into a copy. */
    boolean canMaterialize() {
        return false;
    }

    /** Whether the rows held are valid. */
    boolean isReady() {
        return cached;
    }

    /** The rows are read anew at the next open. */
    public void refresh() {
        invalidate();
    }

    /** Sets the outer-join flags (HSQLDB's setJoinType): the left side keeps unmatched rows. */
    public void setFlags(boolean withConditions, boolean withIntervals) {
        startUnbounded = withConditions;
        endUnbounded = withIntervals;
        preserved = withConditions;
        restricted = withIntervals;
    }

    /** Sets the column aliases. */
    public void setContext(ExecutionListener listener) {
        columnNames = listener;
    }

    /** The most rows read; 0 for no limit. */
    public void setLimit(int maxRows) {
        rowLimit = maxRows;
    }

    /** Drops all conditions (HSQLDB's resetConditions). */
    public void resetConditions() {
        startRanges = new IndexRangeCondition[] {new IndexRangeCondition(this, true)};
        endRanges = new IndexRangeCondition[] {new IndexRangeCondition(this, false)};
        predicate = null;
    }

    /** The expression a column of a USING join stands for (HSQLDB's named join columns). */
    public void bindPredicate(String varName, ExpressionNode predicateExpr) {
        namedColumns.put(varName, predicateExpr);
    }

    /** The column of the name, by alias when aliased; null when the table has none. */
    public ColumnRef findColumn(String attribute) {
        ExpressionNode named = namedColumns.get(attribute);
        if (named instanceof ColumnRef) {
            return (ColumnRef) named;
        }
        int count = activeTable.getColumnCount();
        for (int i = 0; i < count; i++) {
            String label = columnNames == null || i >= columnNames.size()
                ? activeTable.getColumnInfo(i).getName() : (String) columnNames.get(i);
            if (label.equals(attribute)) {
                return new ColumnRef(this, i);
            }
        }
        return null;
    }

    public Catalog getSchema() {
        return activeTable;
    }

    /** Adds a reference to every column to the list. */
    public void fill(RowList output) {
        addColumns(output, output.size(), null);
    }

    /** Inserts references to the columns not named in blacklist at position; returns the next. */
    public int addColumns(RowList container, int position, HashSet blacklist) {
        int count = activeTable.getColumnCount();
        for (int i = 0; i < count; i++) {
            String label = columnNames == null || i >= columnNames.size()
                ? activeTable.getColumnInfo(i).getName() : (String) columnNames.get(i);
            if (blacklist == null || !blacklist.contains(label)) {
                container.add(position++, new ColumnRef(this, i));
            }
        }
        return position;
    }

    /**
     * Appends to the row expression references to the columns of src not named in dropped
     * (HSQLDB's addTableColumns of a sub-range).
     */
    public void initFrom(BaseTable src, ExpressionNode restriction, HashSet dropped) {
        List<ExpressionNode> list = new ArrayList<>(java.util.Arrays.asList(restriction.operands));
        int count = src.getSchema().getColumnCount();
        for (int i = 0; i < count; i++) {
            String label = src.getSchema().getColumnInfo(i).getName();
            if (dropped == null || !dropped.contains(label)) {
                list.add(new ColumnRef(src, i));
            }
        }
        restriction.operands = list.toArray(new ExpressionNode[0]);
        restriction.args = restriction.operands;
    }

    /** The conditions are complete: the join condition goes to the join ranges. */
    public void finish() {
        if (predicate != null && startRanges[0].otherCondition == null) {
            startRanges[0].addCondition(predicate);
        }
    }

    public ExpressionNode getPredicate() {
        return predicate;
    }

    /** ANDs a condition onto the table's join condition (HSQLDB's addJoinCondition). */
    public void applyPredicate(ExpressionNode condition) {
        predicate = CompoundExpression.combine(predicate, condition);
        startRanges[0].addCondition(condition);
    }

    /** The rows held are dropped: the next open reads the table again. */
    public void clearCache() {
        cached = false;
        invalidate();
    }

    /** Makes the conditions refer to the tables of aliases in place of those of sources. */
    public void setSources(BaseTable[] sources, BaseTable[] aliases) {
        for (int i = 0; i < sources.length; i++) {
            int count = aliases[i].getSchema().getColumnCount();
            ExpressionNode[] replacements = new ExpressionNode[count];
            for (int j = 0; j < count; j++) {
                replacements[j] = new ColumnRef(aliases[i], j);
            }
            for (IndexRangeCondition c : startRanges) {
                c.rebind(sources[i], replacements);
            }
            for (IndexRangeCondition c : endRanges) {
                c.rebind(sources[i], replacements);
            }
            if (predicate != null) {
                predicate = predicate.rebind(sources[i], replacements);
            }
        }
    }

    /** The order the statement reads the rows in. */
    public void setSortKeys(Session context, OrderByExpression order, OrderByExpression[] keys) {
        sortOrder = order;
        sortKeys = keys;
    }

    /** The table and its conditions as text, for the plan description (HSQLDB's describe). */
    public String describeColumn(Session session, int blanks) {
        StringBuilder sb = new StringBuilder();
        String b = " ".repeat(Math.max(0, blanks));
        sb.append(b).append("table=[").append(getTableName()).append("]\n");
        if (alias != null) {
            sb.append(b).append("alias=[").append(alias.name).append("]\n");
        }
        sb.append(b).append("join type=[").append(startUnbounded ? "LEFT" : endUnbounded ? "RIGHT" : "INNER")
            .append("]\n");
        for (IndexRangeCondition c : startRanges) {
            if (c.hasIndex() || c.otherCondition != null) {
                sb.append(b).append("join conditions=[\n").append(c.describe(session, blanks + 2)).append(b)
                    .append("]\n");
            }
        }
        for (IndexRangeCondition c : endRanges) {
            if (c.hasIndex() || c.otherCondition != null) {
                sb.append(b).append("where conditions=[\n").append(c.describe(session, blanks + 2)).append(b)
                    .append("]\n");
            }
        }
        if (sortKeys != null) {
            sb.append(b).append("order=[");
            for (int i = 0; i < sortKeys.length; i++) {
                sb.append(i > 0 ? ", " : "").append(sortKeys[i].describe(session, blanks));
            }
            sb.append("]\n");
        }
        return sb.toString();
    }

    /** The name the statement reads the table by. */
    public String getTableName() {
        return alias != null ? alias.name : activeTable.path.name;
    }

    /** The columns the statement reads. */
    public boolean[] getUsedColumns() {
        return columnNeeded;
    }

    /** The columns the statement selects of the table, by table position. */
    public boolean[] getColumnSelection() {
        return columnNeeded;
    }

    /** The outer side of a join keeps its rows that have no match. */
    public boolean keepsEmptyRows() {
        return startUnbounded;
    }

    /** Adds the relation links of the join condition to the list. */
    public void bindBranches(Session s, List<ForeignKeyLink> links) {
        if (predicate != null) {
            predicate.collectSubqueries(s, links, this);
        }
    }

    /** Adds the equalities on the given column of the given table from the table's conditions. */
    public void collectConditions(String tableName, String columnName, ArrayList list) {
        for (IndexRangeCondition[] ranges : new IndexRangeCondition[][] {startRanges, endRanges}) {
            for (IndexRangeCondition c : ranges) {
                if (c.otherCondition != null) {
                    c.otherCondition.collectConditions(tableName, columnName, list);
                }
            }
        }
    }

    /** A cursor over the rows the table holds that meet its conditions, registered in the session. */
    public Cursor openCursor(Session session) {
        TableCursor cursor = new TableCursor(session, this);
        session.state.register(cursor);
        return cursor;
    }

    /**
     * A cursor over the rows of the tables joined: for one table its own cursor, else the rows of
     * each combination that meets the conditions, the row of the first table current.
     */
    public static Cursor openCursor(Session session, BaseTable[] tables) {
        if (tables.length == 1) {
            return tables[0].openCursor(session);
        }
        return new JoinCursor(session, tables);
    }

    /** The table a cursor reads, null for a cursor over several. */
    static BaseTable ownerOf(Cursor cursor) {
        if (cursor instanceof TableCursor) {
            return ((TableCursor) cursor).owner;
        }
        if (cursor instanceof MaterializedTable.ReaderCursor) {
            return ((MaterializedTable.ReaderCursor) cursor).owner;
        }
        if (cursor instanceof MaterializedTable.StoredCursor) {
            return ((MaterializedTable.StoredCursor) cursor).owner;
        }
        if (cursor instanceof MaterializedTable.IndexedCursor) {
            return ((MaterializedTable.IndexedCursor) cursor).owner;
        }
        return null;
    }

    /** Whether the current row meets the table's conditions. */
    boolean meetsConditions(Session session) {
        for (IndexRangeCondition[] ranges : new IndexRangeCondition[][] {startRanges, endRanges}) {
            ExpressionNode c = ranges[0].otherCondition;
            if (c != null && !c.test(session)) {
                return false;
            }
        }
        return true;
    }

    /** The cursor over the rows of one table, in the order of its primary index. */
    static class TableCursor implements Cursor {
        final BaseTable owner;
        final Session session;
        CursorSource source;
        Row currentRecord;
        Object[] currentRow;
        boolean beforeFirst = true;
        boolean checks = true;
        int count;

        TableCursor(Session session, BaseTable owner) {
            this.session = session;
            this.owner = owner;
            this.currentRow = owner.defaultRow;
        }

        @Override
        public boolean next() {
            if (beforeFirst) {
                beforeFirst = false;
                BatchStatementSpec t = owner.activeTable;
                PersistHandle store = t.persistHandle != null ? t.persistHandle : t.createHandle(session);
                source = t.getPrimaryIndex().openCursor(session, store, owner.rowFilter);
            }
            while (source != null) {
                if (owner.rowLimit > 0 && count >= owner.rowLimit) {
                    break;
                }
                currentRecord = source.fetchRecord();
                if (currentRecord == null) {
                    break;
                }
                currentRow = currentRecord.values;
                if (!checks || owner.meetsConditions(session)) {
                    count++;
                    return true;
                }
            }
            currentRecord = null;
            currentRow = owner.defaultRow;
            return false;
        }

        @Override
        public boolean hasNext() {
            return source == null ? beforeFirst
                : !(owner.rowLimit > 0 && count >= owner.rowLimit) && source.hasNext();
        }

        @Override
        public boolean isBeforeFirst() {
            return beforeFirst;
        }

        @Override
        public Row fetchRecord() {
            return next() ? currentRecord : null;
        }

        @Override
        public Object[] fetchValues() {
            return next() ? currentRow : null;
        }

        @Override
        public boolean fetchColumns(boolean[] picked) {
            return next();
        }

        @Override
        public Row getRecord() {
            return currentRecord;
        }

        @Override
        public Object[] getValues() {
            return currentRow;
        }

        @Override
        public Object valueAt(int index) {
            return currentRow == null ? null : currentRow[index];
        }

        @Override
        public void setValues(Object[] values) {
            if (currentRecord != null) {
                System.arraycopy(values, 0, currentRecord.values, 0, Math.min(values.length, currentRecord.values.length));
            }
        }

        @Override
        public long getRowId() {
            return currentRecord == null ? 0 : (((long) owner.activeTable.getId()) << 32) + currentRecord.getRowId();
        }

        @Override
        public Object getRowKey() {
            return currentRecord == null ? null : Long.valueOf(getRowId());
        }

        @Override
        public int getResultType() {
            return owner.resultType;
        }

        @Override
        public void disableChecks() {
            checks = false;
        }

        @Override
        public void reset() {
            if (source != null) {
                source.release();
            }
            source = null;
            currentRecord = null;
            currentRow = owner.defaultRow;
            beforeFirst = true;
            count = 0;
        }

        @Override
        public void close() {
            release();
        }

        @Override
        public void release() {
            if (source != null) {
                source.release();
            }
        }
    }

    /**
     * The nested-loop join of several tables (HSQLDB's RangeIteratorJoined): each row of a table
     * is combined with the rows of the tables after it; an outer table whose inner side has no
     * row meeting the conditions yields its row with nulls there.
     */
    static class JoinCursor implements Cursor {
        final Session session;
        final BaseTable[] tables;
        final Cursor[] cursors;
        final boolean[] matched;
        int level;
        boolean beforeFirst = true;

        JoinCursor(Session session, BaseTable[] tables) {
            this.session = session;
            this.tables = tables;
            this.cursors = new Cursor[tables.length];
            this.matched = new boolean[tables.length];
        }

        @Override
        public boolean next() {
            if (beforeFirst) {
                beforeFirst = false;
                cursors[0] = tables[0].openCursor(session);
                level = 0;
            } else {
                level = tables.length - 1;
            }
            while (level >= 0) {
                if (cursors[level].next()) {
                    matched[level] = true;
                    if (level == tables.length - 1) {
                        return true;
                    }
                    level++;
                    cursors[level] = tables[level].openCursor(session);
                    matched[level] = false;
                } else if (level > 0 && !matched[level] && tables[level - 1].keepsEmptyRows()) {
                    matched[level] = true;
                    session.state.register(new TableCursor(session, tables[level]));
                    if (level == tables.length - 1) {
                        return true;
                    }
                    level++;
                    cursors[level] = tables[level].openCursor(session);
                    matched[level] = false;
                } else {
                    cursors[level].release();
                    level--;
                }
            }
            return false;
        }

        @Override
        public boolean hasNext() {
            return beforeFirst || level >= 0;
        }

        @Override
        public boolean isBeforeFirst() {
            return beforeFirst;
        }

        @Override
        public Row fetchRecord() {
            return next() ? getRecord() : null;
        }

        @Override
        public Object[] fetchValues() {
            return next() ? getValues() : null;
        }

        @Override
        public boolean fetchColumns(boolean[] picked) {
            return next();
        }

        @Override
        public Row getRecord() {
            return cursors[0] == null ? null : cursors[0].getRecord();
        }

        @Override
        public Object[] getValues() {
            return cursors[0] == null ? null : cursors[0].getValues();
        }

        @Override
        public Object valueAt(int index) {
            return cursors[0] == null ? null : cursors[0].valueAt(index);
        }

        @Override
        public void setValues(Object[] values) {
            if (cursors[0] != null) {
                cursors[0].setValues(values);
            }
        }

        @Override
        public long getRowId() {
            return cursors[0] == null ? 0 : cursors[0].getRowId();
        }

        @Override
        public Object getRowKey() {
            return cursors[0] == null ? null : cursors[0].getRowKey();
        }

        @Override
        public int getResultType() {
            return tables[0].resultType;
        }

        @Override
        public void disableChecks() {
            for (Cursor c : cursors) {
                if (c != null) {
                    c.disableChecks();
                }
            }
        }

        @Override
        public void reset() {
            release();
            beforeFirst = true;
        }

        @Override
        public void close() {
            release();
        }

        @Override
        public void release() {
            for (Cursor c : cursors) {
                if (c != null) {
                    c.release();
                }
            }
        }
    }
}
