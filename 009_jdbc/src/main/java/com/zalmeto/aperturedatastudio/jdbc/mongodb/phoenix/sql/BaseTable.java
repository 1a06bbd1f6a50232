package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.core.DriverException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.Index;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.IndexHelper;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.RowIndex;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ColumnList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowIterator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowLookup;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * A named table of the engine with its columns, primary key and indexes (after HSQLDB's Table).
 * Subclasses hold the rows of a query (QueryTable) or map a source table (UpdatableTable).
 */
public class BaseTable extends TableSchema {

    public final Catalog database;
    /** The table's name; its owner is the schema name. */
    final ColumnRef tableRef;
    ColumnRef ownerName;
    ColumnList columns = new ColumnList();
    boolean updateable;
    int flags;
    /** The constraints and key order a copy of the table takes over unchanged. */
    Object indexInfo;
    int[] keyOrder;
    /** The index rows are found by: over all columns, or the sort columns of the table. */
    RowIndex rowIndex;
    /** The refresher of the table's cache, when the table is cached. */
    DriverException remoteHandler;
    int cursorCount;
    boolean finished;
    final ChangeNotifier changeNotifier = new ChangeNotifier();

    BaseTable(Catalog database, ColumnRef tableRef, int type) {
        this.database = database;
        this.session = database;
        this.tableRef = tableRef;
        this.ownerName = tableRef == null ? null : tableRef.table;
        this.type = type;
        this.tableId = (int) database.idGenerator.nextId();
        this.timestamp = database.clock.now();
        this.active = true;
        this.columnDefs = SqlTypes.EMPTY;
        this.defaultTypes = SqlTypes.EMPTY;
        this.indexes = Index.EMPTY;
    }

    public ColumnRef getName() {
        return tableRef;
    }

    public ColumnRef getSchema() {
        return ownerName;
    }

    public DriverException getRemoteHandler() {
        return remoteHandler;
    }

    public TableMeta getMetadata() {
        return null;
    }

    public final ColumnInfo getColumnInfo(int i) {
        return (ColumnInfo) columns.get(i);
    }

    /** The position of the named column, or -1. */
    public final int findColumn(String name) {
        return columns.getIndex(name);
    }

    public void addColumn(ColumnInfo column) {
        String name = column.getKey();
        if (findColumn(name) >= 0) {
            throw ErrorFactory.error(5504, name);
        }
        columns.add(name, column);
        columnCount++;
    }

    /** Rebuilds the column types and not-null flags from the columns (HSQLDB's setColumnStructures). */
    public void refreshColumns() {
        columnCount = columns.size();
        columnDefs = new SqlTypes[columnCount];
        columnNotNull = new boolean[columnCount];
        for (int i = 0; i < columnCount; i++) {
            ColumnInfo column = getColumnInfo(i);
            columnDefs[i] = column.valueType();
            columnNotNull[i] = column.isPrimaryKey() || !column.isNullable();
        }
        if (keyColumnIds != null) {
            for (int i = 0; i < keyColumnIds.length; i++) {
                columnNotNull[keyColumnIds[i]] = true;
            }
        }
    }

    /**
     * Makes the columns the primary key and creates the primary index over them; a null name
     * gives the index a made-up name. The key can be set once.
     */
    public void setIndex(ColumnRef name, int[] columnIds, boolean notNull) {
        if (keyColumnIds != null) {
            throw ErrorFactory.runtimeError(201, "Table");
        }
        keyColumnIds = columnIds == null ? new int[0] : columnIds;
        if (columnDefs.length != columns.size() || columnNotNull == null) {
            refreshColumns();
        }
        SqlTypes[] keyTypes = new SqlTypes[keyColumnIds.length];
        for (int i = 0; i < keyColumnIds.length; i++) {
            keyTypes[i] = columnDefs[keyColumnIds[i]];
            if (notNull) {
                columnNotNull[keyColumnIds[i]] = true;
            }
        }
        defaultTypes = keyTypes;
        if (name == null) {
            name = database.catalog.newName("IDX", tableRef, ownerName, 20);
        }
        createIndex(keyColumnIds, keyTypes, name);
    }

    /** The primary index, which orders the rows by all the key columns. */
    public IndexHelper indexHelper() {
        return (IndexHelper) getPrimaryIndex();
    }

    /** Creates and adds an index over the columns (HSQLDB's createIndexForColumns). */
    public RowIndex buildIndex(ColumnRef name, int[] columnIds) {
        if (name == null) {
            name = database.catalog.newName("IDX", tableRef, ownerName, 20);
        }
        return (RowIndex) createAndRegisterIndex(null, name, columnIds, null, null, false, false, false);
    }

    /** Adds a copy of another table's index, its column positions moved by adjust from colIndex on. */
    public void addIndexPart(SqlSession session, Index index, int colIndex, int adjust) {
        int[] columnIds = index.getColumnIds().clone();
        for (int i = 0; i < columnIds.length; i++) {
            if (colIndex >= 0 && columnIds[i] >= colIndex) {
                columnIds[i] += adjust;
            }
        }
        createAndRegisterIndex(session, index.getName(), columnIds, null, null, index.isUnique(), false, false);
    }

    /** The index rows are found by; without one of its own the table finds rows by its primary key. */
    public RowIndex getRowIndex() {
        return rowIndex != null ? rowIndex : (RowIndex) getPrimaryIndex();
    }

    /** Keeps the rows in the order of the columns: the row index becomes an index over them. */
    public void applySortColumns(SqlSession session, int[] sortColumns) {
        rowIndex = buildIndex(null, sortColumns);
    }

    public int getCursorCount() {
        return cursorCount;
    }

    public boolean isPersistent() {
        return false;
    }

    public boolean isUpdatable() {
        return updateable;
    }

    public boolean canUpdate() {
        return updateable;
    }

    public boolean canDelete() {
        return updateable;
    }

    public boolean isInsertable() {
        return updateable;
    }

    public boolean isDeletable() {
        return updateable;
    }

    public boolean isMergeable() {
        return updateable;
    }

    /** The table the rows of this one come from: itself for a base table. */
    public BaseTable getBaseTable() {
        return this;
    }

    public int[] getPrimaryKey() {
        return keyColumnIds;
    }

    /** The query whose rows fill the table; a base table has none. */
    public SqlStatement getSource() {
        return null;
    }

    /** The expression whose values fill the table; a base table has none. */
    public DatabaseConnection getContainer() {
        return null;
    }

    /** Sets up the columns from the table's source; the columns of a base table are declared. */
    public void resolveColumns() {
        if (columnDefs.length != columns.size()) {
            refreshColumns();
        }
    }

    /** Fills the table's storage; a base table's rows are stored as they are inserted. */
    public void execute(SqlSession session) {
        resolveColumns();
    }

    public void executeIfModified(SqlSession session) {
        execute(session);
    }

    /** A new row's values: each column's default value. */
    public Object[] newRow(SqlSession session) {
        Object[] row = new Object[getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = getColumnInfo(i).getDefaultValue();
        }
        return row;
    }

    /** Adds a row holding the values to the store (HSQLDB's insertData). */
    public Row insert(SqlSession session, PersistHandle store, Object[] data) {
        Row row = store.createRow(session, data, false);
        store.indexRow(session, row);
        return row;
    }

    /** Makes the rows of the result the rows of the store, each cut or padded to the table's width. */
    void fillFrom(SqlSession session, PersistHandle store, QueryResult result) {
        store.removeAll();
        RowNavigator nav = result.getNavigator();
        nav.reset();
        while (nav.hasNext()) {
            Object[] data = nav.nextRow();
            if (data.length != getColumnCount()) {
                Object[] resized = new Object[getColumnCount()];
                System.arraycopy(data, 0, resized, 0, Math.min(data.length, resized.length));
                data = resized;
            }
            insert(session, store, data);
        }
    }

    /** All rows the session's store holds, in the order of the row index or else the primary index. */
    public RowLookup rowsFor(SqlSession session) {
        RowIterator it = getRowIndex().firstRow(session, getStore(session), null);
        return new RowLookup() {
            Row next = it.getNextRow();

            @Override
            public boolean hasNext() {
                return next != null;
            }

            @Override
            public Row nextRow() {
                Row row = next;
                next = row == null ? null : it.getNextRow();
                return row;
            }
        };
    }

    /** Makes the store the table's rows: the rows written to it are the table's from now on. */
    public void commitStore(PersistHandle handle) {
        store = handle;
        changeNotifier.notifyChange();
    }

    /** Marks the rows written once a result has been filled in. */
    void setFinished(boolean finished) {
        this.finished = finished;
    }

    /** Ends a bulk change of the rows: readers of the table see it changed. */
    public void complete() {
        changeNotifier.notifyChange();
    }

    /** Records that the table's rows changed at the catalog's clock. */
    final class ChangeNotifier {
        /** True when the change is the first since the last clock tick. */
        boolean notifyChange() {
            long now = database.clock.now();
            boolean changed = now != timestamp;
            timestamp = now;
            return changed;
        }
    }
}
