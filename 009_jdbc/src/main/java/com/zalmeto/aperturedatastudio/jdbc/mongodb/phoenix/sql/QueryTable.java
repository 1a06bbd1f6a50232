package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ColumnList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.IntUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.NavigatorList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowLookup;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.TableNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

/**
 * A {@link BaseTable} implementation to perform a query operation and store the
 * results.
 * 
 */
public class QueryTable extends BaseTable {
    public final static QueryTable[] EMPTY = new QueryTable[0];

    SqlStatement source;

    DatabaseConnection container;

    boolean indexed;

    boolean hashed;
    /** Table name */
    String tableName;

    TableOptions options;

    int depth;

    /**
     * Allows {@link #materialize(SqlSession)} to copy this table when the
     * source is a plain scan.
     */
    boolean copyable = false;

    private boolean loaded = false;

    /**
     * Only the storage types listed are accepted; any other throws runtime error 201.
     */
    public QueryTable(Catalog catalog, ColumnRef tableRef, int primaryOb) {
        super(catalog, tableRef, primaryOb);

        switch (primaryOb) {
        case 2:
        case 8:
        case 9:
        case 11:
        case 12:
        case 13:
            break;
        default:
            throw ErrorFactory.runtimeError(201, "Table");
        }
    }

    public QueryTable(Catalog catalog, ColumnRef tableRef, int storage, SqlTypes[] columnTypes, ColumnList columns,
            int[] pk) {
        // The given types and columns are used as they are. columnCount follows columns.size() and
        // pk becomes the index.
        this(catalog, tableRef, storage);
        this.columnDefs = columnTypes;
        this.columns = columns;
        this.columnCount = columns.size();
        setIndex(null, pk, true);
    }

    public QueryTable(Catalog catalog, ColumnRef tableRef, int storage, SqlStatement source,
            DatabaseConnection container, int type, int depth) {
        super(catalog, tableRef, storage);
        // Only storage 2 or 8 is accepted. The type code sets the flags: 26 hashed, 54 sorted and
        // indexed (source may be null), 55 filtered and 57 sorted and hashed. For 55 and 57 the
        // source must be non-null.
        switch (storage) {
        case 2:
        case 8:
            this.source = source;
            this.container = container;
            this.depth = depth;

            switch (type) {
            case 26:
                hashed = true;
                break;
            case 54:
                if (source != null)
                    source.setSorted();
                indexed = true;
                break;
            case 55:
                source.setFiltered();
                break;
            case 57:
                source.setSorted();
                hashed = true;
                break;
            default:
                break;
            }

            // Gives the container a link back to this table.
            if (container != null)
                container.owner = this;

            break;
        default:
            throw ErrorFactory.runtimeError(201, "Table");
        }
    }

    /**
     * Clears the loaded state so that the next call to
     * {@link #execute(SqlSession)} fills the table storage again.
     */
    public void invalidate() {
        loaded = false;
    }

    /**
     * If this table is copyable, creates a new table from a scan of
     * {@link #tableName} and hands over this table's columns, key order, index
     * info and options; otherwise returns this table.
     */
    public QueryTable materialize(SqlSession session) {
        // The new table is built by parsing tableName and bound to the session. It shares this
        // table's columns, keyOrder, indexInfo and options objects. refreshColumns must run after
        // the columns are set.
        QueryTable updated = this;
        if (isCopyable()) {
            StatementParser stmt = new StatementParser(session, new SessionCatalog(session.database), session.parser.config);
            stmt.reset(this.tableName);
            stmt.prepareScope();

            updated = stmt.createQueryTable(tableRef, 23);

            updated.source.bindTo(session);

            updated.columns = columns;
            updated.columnCount = columns.size();
            updated.keyOrder = keyOrder;
            updated.indexInfo = indexInfo;
            updated.options = options;
            updated.refreshColumns();
        }
        return updated;
    }

    @Override
    public int getCursorCount() {
        return 0;
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public boolean isUpdatable() {
        return true;
    }

    @Override
    public boolean canUpdate() {
        // Options flags override the source. Without a source nothing can be updated or deleted.
        if ((options != null) && options.updateFlag)
            return false;
        return (source == null) ? false : source.canUpdate();
    }

    @Override
    public boolean canDelete() {
        if ((options != null) && options.deleteFlag)
            return false;
        return (source == null) ? false : source.canDelete();
    }

    /**
     * Returns the key columns of the source table, otherwise the declared key
     * columns.
     */
    @Override
    public int[] getKeyColumns() {
        if (source != null)
            return source.getPrimaryKey();
        return keyColumnIds;
    }

    @Override
    public boolean isInsertable() {
        if (options != null)
            return options.updateFlag;
        return false;
    }

    @Override
    public boolean isDeletable() {
        if (options != null)
            return options.deleteFlag;
        return false;
    }

    @Override
    public boolean isMergeable() {
        if (options != null)
            return options.mergeFlag;
        return false;
    }

    /**
     * Follows the source table references to the base table.
     */
    @Override
    public BaseTable getBaseTable() {
        return (source == null) ? this : source.getBaseTable();
    }

    @Override
    public int[] getPrimaryKey() {
        return (source == null) ? null : source.getPrimaryKey();
    }

    @Override
    public SqlStatement getSource() {
        return source;
    }

    @Override
    public DatabaseConnection getContainer() {
        return container;
    }

    @Override
    public void resolveColumns() {
        if (columnCount > 0)
            return;

        if (container != null && columnCount == 0) {
            TableUtils.addColumns(this, container.columnTypes);
            initIndexes();
        }
        if (source != null) {
            this.columns = source.getColumns();
            this.columnCount = source.getColumnCount();
            initIndexes();
        }
    }

    public void renameColumns(ColumnRef[] refs) {
        // refs must match the column count exactly, otherwise error 5593. Each column gets both
        // the new name and its ref. A null refs leaves names unchanged.
        resolveColumns();

        if (refs != null)
            if (refs.length != this.columns.size())
                throw ErrorFactory.error(5593);
            else
                for (int i = 0; i < this.columnCount; i++) {
                    this.columns.rename(i, refs[i].name);
                    ((ColumnInfo) this.columns.get(i)).setRef(refs[i]);
                }
    }

    /**
     * Sets up the index and the row index for indexed or hashed tables.
     */
    private void initIndexes() {
        // indexes for indexed and hashed tables
        int[] keys = null;
        // Keys are an identity map over all columns, e.g. 3 columns gives {0, 1, 2}. An existing
        // indexColumns is kept. Indexed tables use the table index as the row index; hashed ones
        // build a separate index.
        if (indexed || hashed) {
            keys = new int[getColumnCount()];
            IntUtil.fillIdentity(keys);
        }

        int[] rowKeys = indexed ? keys : null;
        if (keyColumnIds == null)
            setIndex(null, rowKeys, false);
        if (indexed)
            rowIndex = indexHelper();
        else if (hashed)
            rowIndex = buildIndex(null, keys);
    }

    /**
     * Flags this table and the source statement modified. The next attempt to
     * fill this table's storage will regenerate the storage.
     */
    void markModified() {
        if (container != null)
            container.modified = true;
        if (source != null)
            source.modified = true;
    }

    boolean isModified() {
        // The container's flag wins; the source is only checked when there is no container.
        if (container != null)
            return container.modified;
        else if (source != null)
            return source.modified;
        return false;
    }

    boolean hasRows(SqlSession session) {
        return createNavigator(session).hasRows(session);
    }

    /**
     * Takes the source statement from the table options.
     */
    void reloadSource() {
        // options must be non-null.
        source = options.getSource();
    }

    /**
     * Materializes every scan plan among the source's cache bindings and marks
     * it ready.
     */
    public void refreshRows(SqlSession session) {
        // source must be non-null. The finally block always ends the update and clears the writing
        // flag.
        session.lock.beginUpdate();
        try {
            session.setWriting(true);

            for (CacheBinding cache : source.getCacheBindings()) {
                if (cache instanceof ScanPlan) {
                    ScanPlan scan = (ScanPlan) cache;
                    scan.materialize(session);
                    scan.markDone(session);
                }
            }
        } finally {
            session.lock.endUpdate();
            session.setWriting(false);
        }
    }

    @Override
    public void execute(SqlSession session) {
        // Rebuilds storage only when first loading or after a modification. loaded is set in
        // finally, so the early return on the container path also counts as loaded.
        if (loaded && !isModified())
            // storage already exists for re-execution
            return;

        session.lock.beginUpdate();
        try {
            if (this.container != null) {
                // execute the container and direct its output to this table
                PersistHandle result = session.statements.storeFactory.create(this);
                container.persist(session, result);
                return;
            }

            if (indexed) {
                if (source instanceof ScanStatement) {
                    ScanStatement scan = (ScanStatement) source;
                    // Set before openResult so that it applies to the result about to be opened.
                    if (!scan.materialized) {
                        // force fully materialize the table
                        source.forceMaterialize = true;
                    }
                }
            }

            session.setWriting(true);
            QueryResult result = source.openResult(session, 0);
            if (indexed) {
                // Indexed results are navigator lists; their rows are prepared before the table is
                // filled.
                NavigatorList n = (NavigatorList) result.getNavigator();
                n.prepareRows(session);
            }
            // The handle is kept in the field so later row lookups reach this storage.
            PersistHandle handle = store = session.statements.storeFactory.create(this);
            fillFrom(session, handle, result);
            result.getNavigator().release();
        } finally {
            session.lock.endUpdate();
            loaded = true;
            session.setWriting(false);
        }
    }

    @Override
    public void executeIfModified(SqlSession session) {
        if (this.isModified())
            this.execute(session);
    }

    public boolean isCopyable() {
        // Only a plain scan qualifies: copyable set, and the scan not materialized, sorted or
        // grouped.
        if (copyable && source instanceof ScanStatement) {
            ScanStatement scan = (ScanStatement) source;
            if (scan.materialized || scan.sorted || scan.grouped)
                return false;
            return true;
        }
        return false;
    }

    /**
     * Returns the next row from this table, or an array of nulls if there is
     * none. Fails if more than one row exists.
     */
    public Object[] fetchRow(SqlSession session) {
        // An empty table gives getColumnCount() nulls. A second row throws error 3201.
        RowLookup lookup = rowsFor(session);
        if (lookup.hasNext()) {
            Row row = lookup.nextRow();
            if (lookup.hasNext())
                throw ErrorFactory.error(3201);

            return row.toArray();
        }
        return new Object[getColumnCount()];
    }

    /**
     * Returns the first row's first value from this table. Fails if more than
     * one row exists.
     */
    public Object fetchValue(SqlSession session) {
        return fetchRow(session)[0];
    }

    public NavigatorList createNavigator(SqlSession session) {
        return new TableNavigator(session, this);
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
