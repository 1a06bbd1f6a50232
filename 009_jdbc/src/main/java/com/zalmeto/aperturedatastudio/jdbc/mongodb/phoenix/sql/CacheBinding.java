package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.Index;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.BatchContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.HashSet;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.IndexedList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table source of a statement (after HSQLDB's RangeVariable): the table, its alias and column
 * aliases, the join and WHERE conditions on its rows, and the cursor that reads them.
 */
public class CacheBinding {

    public BaseTable table;
    /** The table the cursors read: the table, or a copy of its rows. */
    BaseTable currentTable;
    final ColumnRef alias;
    /** The column aliases, or null. */
    final BatchContext columnNames;
    final ColumnRef[] columnAliasRefs;
    int rangePosition;
    /** The join conditions (startKeys) and the WHERE conditions (endKeys). */
    BranchFilter[] startKeys;
    BranchFilter[] endKeys;
    /** A left (startOpen) or right (endOpen) outer join. */
    boolean startOpen, endOpen;
    /** The condition given in the ON clause, before it is split among the sources. */
    public DatabaseConnection filter;
    /** The row a cursor shows before its first row and for an unmatched outer row: all nulls. */
    Object[] defaultRow;
    /** The columns the statement reads. */
    boolean[] keyColumnMask;
    /** The key the cursors start at; null reads all rows. */
    Object[] lookupKey;
    int cursorType;
    public int cacheMode;
    int maxRows;
    boolean filtered;
    boolean isSealed;
    boolean isDetached;
    boolean resetRequired;
    /** The columns of a USING or NATURAL join. */
    BatchContext joinColumns;
    Map<String, DatabaseConnection> joinColumnExpressions;

    public CacheBinding(BaseTable table, ColumnRef alias, BatchContext columnNames, ColumnRef[] columnAliasRefs,
                        SqlContextOptions options) {
        this.table = table;
        this.currentTable = table;
        this.alias = alias;
        this.columnNames = columnNames;
        this.columnAliasRefs = columnAliasRefs;
        resetKeys();
        if (options != null) {
            options.register(this);
        }
        if (table.getColumnCount() != 0) {
            prepare();
        }
    }

    /** Sizes the empty row and the column flags to the table (HSQLDB's setRangeTableVariables). */
    public void prepare() {
        if (columnAliasRefs != null && columnAliasRefs.length != table.getColumnCount()) {
            throw com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory.error(5593);
        }
        defaultRow = new Object[table.getColumnCount()];
        keyColumnMask = new boolean[table.getColumnCount()];
    }

    /** For each column of the table, whether the statement reads it. */
    public boolean[] getUsedColumns() {
        return keyColumnMask;
    }

    public boolean isScanPlan() {
        return this instanceof ScanPlan;
    }

    public BaseTable getTable() {
        return table;
    }

    /** Makes the table read again when it is a query's rows. */
    void refresh() {
        if (table instanceof QueryTable) {
            ((QueryTable) table).invalidate();
        }
    }

    boolean supportsRandomAccess() {
        return table.hasKeyColumns();
    }

    boolean isReadOnly() {
        return !table.isUpdatable();
    }

    /** The rows are all read: no condition limits them. */
    public boolean isUnbounded() {
        return filter == null && startKeys[0].filter == null && endKeys[0].filter == null;
    }

    /** Sets the outer join kind of the source (HSQLDB's setJoinType). */
    public void applyOptions(boolean leftOuter, boolean rightOuter) {
        startOpen = leftOuter;
        endOpen = rightOuter;
    }

    /** The columns a USING or NATURAL join names. */
    public void bindContext(BatchContext context) {
        joinColumns = context;
    }

    /** The number of rows a cursor returns at most; 0 for all. */
    public void setMaxRows(int rowCount) {
        maxRows = rowCount;
    }

    /** Drops the conditions split among the sources, keeping the ON condition. */
    public void resetKeys() {
        startKeys = new BranchFilter[] {new BranchFilter(this, true)};
        endKeys = new BranchFilter[] {new BranchFilter(this, false)};
    }

    /** The expression a joined column name stands for. */
    public void bindParameter(String name, DatabaseConnection value) {
        if (joinColumnExpressions == null) {
            joinColumnExpressions = new HashMap<>();
        }
        joinColumnExpressions.put(name, value);
    }

    /** The column of the given name or alias, or null when the source has none. */
    public ColumnReference getNamedExpression(String name) {
        if (joinColumnExpressions != null && joinColumnExpressions.get(name) instanceof ColumnReference) {
            return (ColumnReference) joinColumnExpressions.get(name);
        }
        int i = findColumn(name);
        return i < 0 ? null : new ColumnReference(this, i);
    }

    /** The position of the column of the given name or alias, or -1. */
    int findColumn(String name) {
        if (columnNames != null) {
            return columnNames.getIndex(name);
        }
        return getTable().findColumn(name);
    }

    /** Adds a reference to every column to the end of the list. */
    public void fillBuffer(IndexedList buffer) {
        addColumnsTo(buffer, buffer.size(), joinColumns == null ? null : toHashSet(joinColumns));
    }

    private static HashSet toHashSet(BatchContext names) {
        HashSet set = new HashSet();
        for (int i = 0; i < names.size(); i++) {
            set.add(names.get(i));
        }
        return set;
    }

    /** Adds a reference to every column not named in the set at the position; returns the next position. */
    public int addColumnsTo(IndexedList buffer, int index, HashSet sourceTables) {
        BaseTable base = getTable();
        int count = base.getColumnCount();
        for (int i = 0; i < count; i++) {
            String name = columnNames == null ? base.getColumnInfo(i).getName().name : (String) columnNames.get(i);
            if (sourceTables == null || !sourceTables.contains(name)) {
                buffer.add(index++, new ColumnReference(this, i));
            }
        }
        return index;
    }

    /** Makes the operands of the row expression the references to this source's columns. */
    public void applyTo(CacheBinding parent, DatabaseConnection filter, HashSet sourceTables) {
        if (parent != this) {
            return;
        }
        IndexedList list = new IndexedList();
        addColumnsTo(list, 0, sourceTables);
        DatabaseConnection[] operands = new DatabaseConnection[list.size()];
        list.toArray(operands);
        filter.operands = operands;
        for (DatabaseConnection operand : operands) {
            operand.parent = filter;
        }
    }

    /** Marks every column read. */
    public void finish() {
        if (keyColumnMask == null) {
            prepare();
        }
        java.util.Arrays.fill(keyColumnMask, true);
    }

    public DatabaseConnection getFilter() {
        return filter;
    }

    /** ANDs the condition to the ON condition. */
    public void setFilter(DatabaseConnection filter) {
        this.filter = LogicalCondition.and(this.filter, filter);
    }

    public void clearFilter() {
        filter = null;
        resetKeys();
    }

    /** Makes the conditions read the new sources wherever they read the old ones. */
    public void linkChildren(CacheBinding[] left, CacheBinding[] right) {
        filter = relink(filter, left, right);
        for (BranchFilter f : startKeys) {
            f.filter = relink(f.filter, left, right);
        }
        for (BranchFilter f : endKeys) {
            f.filter = relink(f.filter, left, right);
        }
    }

    static DatabaseConnection relink(DatabaseConnection e, CacheBinding[] left, CacheBinding[] right) {
        if (e == null) {
            return null;
        }
        if (e instanceof ColumnReference) {
            ColumnReference column = (ColumnReference) e;
            for (int i = 0; i < left.length; i++) {
                if (column.owner == left[i]) {
                    return new ColumnReference(right[i], column.columnIndex);
                }
            }
            return e;
        }
        for (int i = 0; i < e.operands.length; i++) {
            e.operands[i] = relink(e.operands[i], left, right);
            if (e.operands[i] != null) {
                e.operands[i].parent = e;
            }
        }
        return e;
    }

    /** Fills a query's rows table when the source is one, resolving it against the enclosing sources. */
    public void resolveChildren(SqlSession session, ResolveScope scope, ResolveScope[] outerScopes) {
        if (table.getSource() == null && table.getContainer() == null) {
            return;
        }
        table.resolveColumns();
        prepare();
    }

    /** The alias or name of the column. */
    public String describeColumn(SqlSession session, int columnIndex) {
        if (columnNames != null) {
            return (String) columnNames.get(columnIndex);
        }
        return getTable().getColumnInfo(columnIndex).getName().name;
    }

    /** Only scan plans give candidates for keyed joins. */
    public void attachChildren(SqlSession session, List<JoinCandidate> output) {
    }

    public String getPrimaryTableName() {
        ColumnRef name = getTable().getName();
        return name == null ? null : name.name;
    }

    /** Adds the equality conditions on the named column of the named table to the list. */
    public void collectColumns(String tableName, String columnName, ArrayList matches) {
        if (filter != null) {
            filter.collectColumns(tableName, columnName, matches);
        }
        for (BranchFilter f : endKeys) {
            if (f.filter != null) {
                f.filter.collectColumns(tableName, columnName, matches);
            }
        }
    }

    /** A cursor over the rows of the current table that meet the source's conditions. */
    public RowCursor openCursor(SqlSession session) {
        currentTable.executeIfModified(session);
        currentTable.cursorCount++;
        TableCursor cursor = new TableCursor(session, this);
        session.state.add(cursor);
        session.state.setCursor(this, cursor);
        return cursor;
    }

    /**
     * A cursor over the rows the sources give together (HSQLDB's joined range iterator): nested
     * loops, the first source outermost; an outer-joined source without a matching row gives its
     * empty row once.
     */
    public static RowCursor select(SqlSession session, CacheBinding[] sources) {
        if (sources.length == 1) {
            RowCursor cursor = sources[0].openCursor(session);
            session.state.setCursor(sources[0], cursor);
            return cursor;
        }
        return new JoinedCursor(session, sources);
    }

    /** The rows of the current table, in the order of its row index or else its primary index. */
    static class TableCursor implements RowCursor {
        final SqlSession session;
        final CacheBinding owner;
        RowIterator delegate;
        Row currentRecord;
        Object[] currentRow;
        boolean beforeFirst = true;
        long count;

        TableCursor(SqlSession session, CacheBinding owner) {
            this.session = session;
            this.owner = owner;
            this.currentRow = owner.defaultRow;
        }

        @Override
        public boolean next() {
            if (beforeFirst) {
                beforeFirst = false;
                BaseTable t = owner.currentTable;
                Index index = t.getRowIndex();
                delegate = index.firstRow(session, t.getStore(session), owner.lookupKey);
            }
            while (true) {
                if (owner.maxRows > 0 && count >= owner.maxRows) {
                    return end();
                }
                currentRecord = delegate == null ? null : delegate.getNextRow();
                if (currentRecord == null) {
                    return end();
                }
                currentRow = currentRecord.data;
                if (owner.startKeys[0].accepts(session) && (owner.startOpen || owner.endKeys[0].accepts(session))) {
                    count++;
                    return true;
                }
            }
        }

        private boolean end() {
            currentRecord = null;
            currentRow = owner.defaultRow;
            if (delegate != null) {
                delegate.release();
                delegate = null;
            }
            return false;
        }

        @Override
        public Row fetchRecord() {
            return next() ? currentRecord : null;
        }

        @Override
        public Object[] fetchRow() {
            return next() ? currentRow : null;
        }

        @Override
        public boolean hasNext() {
            return delegate != null || beforeFirst;
        }

        @Override
        public void clearState() {
            currentRecord = null;
            currentRow = owner.defaultRow;
        }

        /** Positions the cursor at the first row whose marked columns equal the current row's. */
        @Override
        public boolean seekKey(boolean[] mask) {
            Object[] key = currentRow;
            reset();
            while (next()) {
                boolean equal = true;
                for (int i = 0; i < mask.length && equal; i++) {
                    equal = !mask[i] || java.util.Objects.equals(key[i], currentRow[i]);
                }
                if (equal) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void release() {
            if (delegate != null) {
                delegate.release();
            }
        }

        @Override
        public boolean isBeforeFirst() {
            return beforeFirst;
        }

        @Override
        public Row getCurrentRecord() {
            return currentRecord;
        }

        @Override
        public Object[] getCurrentRow() {
            return currentRow;
        }

        @Override
        public Object getValueAt(int columnIndex) {
            return currentRow == null ? null : currentRow[columnIndex];
        }

        @Override
        public void setRow(Object[] row) {
            currentRow = row;
        }

        @Override
        public long getPosition() {
            return currentRecord == null ? 0 : ((long) owner.currentTable.getCursorCount() << 32) + currentRecord.getRowId();
        }

        @Override
        public Object getRowId() {
            return currentRecord == null ? null : currentRecord.getRowId();
        }

        @Override
        public void reset() {
            release();
            delegate = null;
            currentRecord = null;
            currentRow = owner.defaultRow;
            beforeFirst = true;
            count = 0;
        }

        @Override
        public int getCursorType() {
            return owner.cursorType;
        }

        @Override
        public void markExhausted() {
            end();
            delegate = null;
        }
    }

    /** The rows of several sources joined by nested loops. */
    static class JoinedCursor implements RowCursor {
        final SqlSession session;
        final CacheBinding[] sources;
        final RowCursor[] cursors;
        final boolean[] matched;
        int level = -1;
        boolean beforeFirst = true;
        Object[] currentRow;

        JoinedCursor(SqlSession session, CacheBinding[] sources) {
            this.session = session;
            this.sources = sources;
            this.cursors = new RowCursor[sources.length];
            this.matched = new boolean[sources.length];
        }

        @Override
        public boolean next() {
            if (beforeFirst) {
                beforeFirst = false;
                level = 0;
                open(0);
            } else {
                level = sources.length - 1;
            }
            while (level >= 0) {
                CacheBinding source = sources[level];
                session.state.setRow(source, null);
                boolean found = cursors[level].next();
                if (!found) {
                    if (!source.startOpen || matched[level]) {
                        level--;
                        continue;
                    }
                    // an outer-joined source without a match gives its empty row once
                    matched[level] = true;
                    session.state.setRow(source, source.defaultRow);
                    if (!source.endKeys[0].accepts(session)) {
                        session.state.setRow(source, null);
                        level--;
                        continue;
                    }
                } else {
                    matched[level] = true;
                    if (source.startOpen && !source.endKeys[0].accepts(session)) {
                        continue;
                    }
                }
                if (level == sources.length - 1) {
                    return true;
                }
                level++;
                open(level);
            }
            return false;
        }

        private void open(int i) {
            if (cursors[i] == null) {
                cursors[i] = sources[i].openCursor(session);
            } else {
                cursors[i].reset();
            }
            session.state.setCursor(sources[i], cursors[i]);
            session.state.setRow(sources[i], null);
            matched[i] = false;
        }

        /** The row the source shows: its empty row when it was outer-joined without a match. */
        private Object[] rowOf(int i) {
            Object[] row = session.state.rowFor(sources[i]);
            return row != null ? row : cursors[i].getCurrentRow();
        }

        @Override
        public Object[] getCurrentRow() {
            int width = 0;
            for (int i = 0; i < cursors.length; i++) {
                width += rowOf(i).length;
            }
            currentRow = new Object[width];
            int at = 0;
            for (int i = 0; i < cursors.length; i++) {
                Object[] row = rowOf(i);
                System.arraycopy(row, 0, currentRow, at, row.length);
                at += row.length;
            }
            return currentRow;
        }

        @Override
        public Row getCurrentRecord() {
            return cursors[cursors.length - 1].getCurrentRecord();
        }

        @Override
        public Row fetchRecord() {
            return next() ? getCurrentRecord() : null;
        }

        @Override
        public Object[] fetchRow() {
            return next() ? getCurrentRow() : null;
        }

        @Override
        public boolean hasNext() {
            return beforeFirst || level >= 0;
        }

        @Override
        public void clearState() {
            for (RowCursor c : cursors) {
                if (c != null) {
                    c.clearState();
                }
            }
        }

        @Override
        public boolean seekKey(boolean[] mask) {
            return cursors[cursors.length - 1].seekKey(mask);
        }

        @Override
        public void release() {
            for (RowCursor c : cursors) {
                if (c != null) {
                    c.release();
                }
            }
        }

        @Override
        public boolean isBeforeFirst() {
            return beforeFirst;
        }

        @Override
        public Object getValueAt(int columnIndex) {
            return getCurrentRow()[columnIndex];
        }

        @Override
        public void setRow(Object[] row) {
            int at = 0;
            for (int i = 0; i < cursors.length; i++) {
                int width = rowOf(i).length;
                Object[] part = new Object[width];
                System.arraycopy(row, at, part, 0, width);
                session.state.setRow(sources[i], part);
                at += width;
            }
        }

        @Override
        public long getPosition() {
            return cursors[cursors.length - 1].getPosition();
        }

        @Override
        public Object getRowId() {
            return cursors[cursors.length - 1].getRowId();
        }

        @Override
        public void reset() {
            for (RowCursor c : cursors) {
                if (c != null) {
                    c.reset();
                }
            }
            beforeFirst = true;
            level = -1;
        }

        @Override
        public int getCursorType() {
            return sources[0].cursorType;
        }

        @Override
        public void markExhausted() {
            level = -1;
        }
    }
}
