/*
 * Reads a source table through a NestedSelect built from this plan's key filters, and hands the
 * rows on either as a live cursor over the source reader or as a temporary table that the
 * superclass cursor then walks. initQuery builds the query's columns and filters once and records
 * in columnMap where each table column sits among the query's columns; materialize, copyRow and
 * the nested cursors all use that map to turn reader rows into table-width rows. The done flag
 * records that currentTable already holds the results, so openCursor reads the source again only
 * while it is false. ScanCursor filters streamed rows as they arrive; IndexedCursor and
 * MaterializedCursor first load every row into a temporary index or table and then iterate over
 * it.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.RestSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractDataAdapter;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.DataReader;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnAlias;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.ColumnMetadata2;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.TableMeta;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.ValueCollection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.NumericValues;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.RowIndex;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.SortedIndex;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.HashSet;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.BatchContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.IndexedList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ColumnList;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowIterator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Query plan for scanning a source table through a nested query.
 */
public class ScanPlan extends CacheBinding {
    /**
     * Marks a table column that the query does not fetch; rows built through columnMap leave that
     * position null.
     */
    static final int UNSET = -1;

    public NestedSelect query;
    /**
     * Maps each table column position to a position in the reader's row, or UNSET. It is rebuilt
     * by initQuery, openWithColumns or mapColumnsInPlace; openWithColumns makes it longer by one
     * UNSET slot per alias.
     */
    private int[] columnMap;  //index into scan columns
    final TableMeta table;
    /**
     * Keeps the table the plan was built on, while currentTable may be swapped for a temporary
     * copy by materialize or initTempTable.
     */
    public final UpdatableTable tempTable;
    /**
     * Set by materialize and markDone and cleared by refresh; while it is false, openCursor goes
     * back to the source.
     */
    private boolean done;  //if read to temp table
    /**
     * Once true, initQuery keeps the existing query and columnMap instead of replacing them.
     */
    public boolean initialized;  //if query plan is set up
    public boolean forUpdate;
    /**
     * Passed to executeReader on direct reads. A nonzero value also makes ScanCursor buffer each
     * row and apply it to tempTable.
     */
    public long rowLimit;
    /**
     * Set by pruneRows: 1 when there are no candidates, otherwise the share of candidates the
     * query consumed, scaled down.
     */
    float costFactor;
    public boolean directRead;  //read rows straight from the source reader
    /**
     * Applied to the temporary copy in materialize before any rows are written.
     */
    int[] sortColumns;  //order columns
    DatabaseConnection[] filters;
    /**
     * Set together with aggregateTypes by openWithColumns; ScanCursor.next reads one aggregated
     * value per alias, typed by the matching entry.
     */
    String[] aliases = null;
    SqlTypes[] aggregateTypes = null;
    boolean cacheable = true;
    /**
     * Created on the first addListener call; stays null until then.
     */
    private ArrayList<ValueCollection> listeners;
    /**
     * Filled by the first getKeyGroups call and reused after that.
     */
    private List<List<ColumnAlias>> keyGroups;

    /**
     * The cast expects the superclass constructor to leave an UpdatableTable in currentTable; any
     * other table type throws ClassCastException here.
     */
    public ScanPlan(BaseTable baseTable, ColumnRef queryClass,
            BatchContext context, ColumnRef[] paramTypes, SqlContextOptions options) {
        super(baseTable, queryClass, context, paramTypes, options);
        this.tempTable = (UpdatableTable) this.currentTable;
        this.table = tempTable.metadata;
    }

    /**
     * Only a bounded plan drops its materialized results, so the next openCursor reads the source
     * again; an unbounded plan keeps done as it is.
     */
    @Override
    void refresh() {
        if (!isUnbounded())
            done = false;
    }

    /**
     * Needs query to be set, either by initQuery, by reinitialize or through the public field.
     */
    public QueryNode getSelectQuery() {
        return query.getFilter();
    }

    public Object getOption(String name, String textValue) {
        return null;
    }

    /**
     * The same two flags decide in buildFilters whether the first end key is used.
     */
    public boolean isOpenRange() {
        return startOpen || endOpen;
    }

    @Override
    boolean supportsRandomAccess() {
        return true;
    }

    @Override
    boolean isReadOnly() {
        return true;
    }

    @Override
    public void prepare() {
        super.prepare();
    }

    @Override
    public void applyOptions(boolean selectFilter, boolean orderPlan) {
        super.applyOptions(selectFilter, orderPlan);
    }

    @Override
    public void bindContext(BatchContext context) {
        super.bindContext(context);
    }

    @Override
    public void setMaxRows(int rowCount) {
        super.setMaxRows(rowCount);
    }

    @Override
    public void resetKeys() {
        super.resetKeys();
    }

    @Override
    public void bindParameter(String name, DatabaseConnection value) {
        super.bindParameter(name, value);
    }

    @Override
    public ColumnReference getNamedExpression(String name) {
        return super.getNamedExpression(name);
    }

    /**
     * Returns tempTable rather than currentTable, so column lists keep coming from the source
     * definition even after materialize swaps currentTable.
     */
    @Override
    public BaseTable getTable() {
        return this.tempTable;
    }

    @Override
    public void fillBuffer(IndexedList buffer) {
        super.fillBuffer(buffer);
    }

    /**
     * Inserts one ColumnReference per table column into buffer, starting at index, and returns the
     * next free index. Example: three columns, one of whose alias is in sourceTables, and index 5
     * give references at 5 and 6 and a return value of 7.
     */
    @Override
    public int addColumnsTo(IndexedList buffer, int index,
                            HashSet sourceTables) {
        BaseTable base = this.getTable();
        int count = base.getColumnCount();
        for (int i = 0; i < count; i++) {
            ColumnInfo info = base.getColumnInfo(i);
            // columnNames, when present, has to line up with the table columns by position, since
            // entry i is taken as the alias of column i.
            String alias = columnNames == null ? info.getName().name : ((String) columnNames.get(i));
            if (sourceTables == null || !sourceTables.contains(alias)) {
                ColumnReference ref = new ColumnReference(this, i);
                buffer.add(index++, ref);
            }
        }
        return index;
    }

    @Override
    public void applyTo(CacheBinding parent, DatabaseConnection filter, HashSet sourceTables) {
        super.applyTo(parent, filter, sourceTables);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public DatabaseConnection getFilter() {
        return super.getFilter();
    }

    @Override
    public void setFilter(DatabaseConnection filter) {
        super.setFilter(filter);
    }

    @Override
    public void clearFilter() {
        super.clearFilter();
    }

    @Override
    public void linkChildren(CacheBinding[] left, CacheBinding[] right) {
        super.linkChildren(left, right);
    }

    @Override
    public void resolveChildren(SqlSession session, ResolveScope authProvider,
            ResolveScope[] paramSets) {
        super.resolveChildren(session, authProvider, paramSets);
    }

    @Override
    public String describeColumn(SqlSession session, int columnIndex) {
        return super.describeColumn(session, columnIndex);
    }

    /**
     * Delegates to the query's filterable check, so it depends on the columns the query has been
     * given.
     */
    public boolean isColumnSelected(int columnIndex) {
        return query.isFilterable(columnIndex);
    }

    /** For each column of the table, whether the query selects it. */
    public boolean[] getSelectedColumns() {
        boolean[] selected = new boolean[tempTable.getColumnCount()];
        for (int i = 0; i < selected.length; i++) {
            selected[i] = isColumnSelected(i);
        }
        return selected;
    }

    /**
     * ANDs the condition onto the current filter only. The secondary filter is not changed, so a
     * later addFilter, which rebuilds from the secondary filter, no longer includes this
     * condition.
     */
    public void appendCondition(QueryNode condition) {
        QueryNode where = query.getFilter();
        query.setFilter(QueryNode.combineAnd(where, condition));
    }

    /**
     * Duplicates are kept; the same collection added twice appears twice.
     */
    void addListener(ValueCollection collection) {
        if (this.listeners == null)
            listeners = new ArrayList<ValueCollection>();
        listeners.add(collection);
    }

    /**
     * Takes one of three paths. When done is true, it returns the superclass cursor over
     * currentTable. On a direct read, it returns a ScanCursor over a fresh reader and adds it to
     * the session state. Otherwise it materializes first and then returns the superclass cursor
     * over the copy.
     */
    @Override
    public RowCursor openCursor(SqlSession session) {
        if (!done) {
            if (directRead) {
                initQuery(session);
                DataReader reader = session.apiFor(table).executeReader(query, rowLimit, forUpdate);
                ScanCursor cursor = new ScanCursor(session, this, reader);
                session.state.add(cursor);
                return cursor;
            }
            materialize(session);
        }
        return super.openCursor(session);
    }

    /**
     * Works like the direct path of openCursor, but the reader comes from the parent adapter and
     * directRead is not checked. When the request already carries a reader, the new reader must be
     * a PagedResultReader, because it is cast to restore its initial state from the request.
     */
    public RowCursor openReader(AbstractDataAdapter parent,
                                         com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractQuery readerRequest) {
        if (!done) {
            initQuery(parent.getOwnerSession());
            DataReader reader = parent.executeReader(query, rowLimit, forUpdate);
            if (readerRequest.getReader() != null)
                ((PagedResultReader) reader).setReaderInitialState(readerRequest);
            ScanCursor cursor = new ScanCursor(parent.getOwnerSession(), this, reader);
            parent.getOwnerSession().state.add(cursor);
            return cursor;
        }
        return super.openCursor(parent.getOwnerSession());
    }

    /**
     * On the first call, builds columnMap for the table columns plus one slot per alias and
     * appends every column set in selectMask to the existing query. Later calls reuse that mapping
     * and ignore the mask and aliases. The reader always runs with no row limit and not for
     * update.
     */
    public RowCursor openWithColumns(SqlSession session, boolean[] selectMask, String[] selectAliases,
                                                            SqlTypes[] selectTypes) {
        //create and execute query
        int aliasCount = null == selectAliases ? 0 : selectAliases.length;
        if (!initialized) {
            int columnCount = table.getColumnCount();
            this.columnMap = new int[columnCount + aliasCount];
            Arrays.fill(columnMap, UNSET);
            if (null != selectMask) {
                // The caller's mask array is changed in place. Example: mask {false,false,false}
                // with column 0 as primary key becomes {true,false,false} and gives columnMap
                // {0,-1,-1}.
                if (aliasCount == 0) {  //if no column is requested, fetch the primary key columns
                    boolean anyColumns = false;
                    for (boolean fetch : selectMask) {
                        if (fetch) {
                            anyColumns = true;
                            break;
                        }
                    }
                    if (!anyColumns) {
                        for (int i = 0; i < selectMask.length; i++) {
                            if (table.getColumn(i).getPrimaryKeyOrdinal() >= 0)
                                selectMask[i] = true;
                        }
                    }
                }
                for (int i = 0; i < columnCount; i++) {
                    if (selectMask[i]) {
                        ColumnMetadata2 column = table.getColumn(i);
                        // The position is read before addColumn, so it equals the number of
                        // columns already in the query; if the query already held columns, the
                        // positions start after them.
                        columnMap[i] = query.getColumnCount();
                        query.addColumn(column);
                    }
                }
            }
            // Alias slots stay UNSET, so ScanCursor never reads them from the row; aggregated
            // values come from the extended row instead.
            for (int i = 0; i < aliasCount; i++)
                columnMap[i + columnCount] = UNSET;
            aliases = selectAliases;
            aggregateTypes = selectTypes;
        }
        initialized = true;
        DataReader reader = session.apiFor(table).executeReader(query, 0, false);
        // The alias count becomes the cursor's aggregate count, which reserves trailing slots in
        // its extended row.
        ScanCursor cursor = new ScanCursor(session, this, reader, aliasCount);
        session.state.add(cursor);
        return cursor;
    }

    /**
     * Copies the query results into a new temporary table.
     */
    public void materialize(SqlSession session) {
        // Create a temporary table where the result rows can be stored
        ColumnList columns = new ColumnList();
        SqlTypes[] resultClasses = tempTable.columnDefs;
        int columnCount = tempTable.columnCount;
        for (int i = 0; i < columnCount; i++) {
            ColumnInfo ci = tempTable.getColumnInfo(i);
            columns.put(ci.getKey(), ci);
        }
        ColumnRef tableSchema = session.database.catalog.newTempName();
        int[] primaryKeys = tempTable.keyColumnIds;
        QueryTable copy = new QueryTable(session.database, tableSchema, 2,
                resultClasses, columns, primaryKeys);
        if (null != sortColumns)
            copy.applySortColumns(session, sortColumns);
        // The store is attached before any rows are read, because createRow and indexRow both go
        // through it.
        PersistHandle store = session.statements.getStore(copy, true);
        copy.store = store;
        // Must run before executeReader so that query and columnMap exist; on later calls it
        // leaves them unchanged.
        initQuery(session);
        DataReader reader = session.apiFor(table).executeReader(query, 0, false);
        // Unlike copyRow, this loop does no duplicate check, so every reader row is stored.
        while (reader.read()) {
            Object[] row = new Object[columnCount];
            for (int i = 0; i < columnCount; i++) {
                int mappedCol = columnMap[i];
                if (mappedCol != UNSET)
                    row[i] = reader.getData(mappedCol);
            }
            Row memory = store.createRow(session, row, false);
            store.indexRow(session, memory);
        }
        reader.close();
        // currentTable is swapped only after all rows are in, so the superclass cursor that
        // openCursor opens next sees the complete copy.
        this.currentTable = copy;
        done = true;
    }

    /**
     * Loads all rows in a relation into temp table.
     */
    public void scanAll(SqlSession session) {
        DataReader reader = session.apiFor(table).executeReader(query, 0, false);
        while (reader.read())
            copyRow(session, reader);
        reader.close();
    }

    /**
     * Returns the reader unclosed; the caller is responsible for closing it.
     */
    public DataReader openRawReader(SqlSession session) {
        return session.apiFor(table).executeReader(query, 0, false);
    }

    /**
     * Fetches column from reader.
     */
    public Object readValue(SqlSession session, DataReader reader, ColumnMetadata2 column) {
        // The column must be one the query fetches; for an UNSET column, -1 is passed to getData.
        return reader.getData(columnMap[column.getIndex()]);
    }

    /**
     * Copies row into temp table per columns.
     */
    public void copyRow(SqlSession session, DataReader reader) {
        // Uses the width of currentTable, so columnMap must be at least that long.
        int columnCount = currentTable.columnCount;
        Object[] row = new Object[columnCount];
        for (int i = 0; i < columnCount; i++) {
            int mappedCol = columnMap[i];
            if (mappedCol != UNSET)
                row[i] = reader.getData(mappedCol);
        }
        // Passing true skips any row that already matches one in the current table's row index.
        insertRow(session, row, true);
    }

    /**
     * Replaces the current table with an empty temporary table for query results.
     */
    public void initTempTable(SqlSession session) {
        // Builds the same temporary table as materialize, but reads no rows, applies no sort
        // columns and does not set done. Fill it with scanAll or insertRow, then call markDone.
        ColumnList columns = new ColumnList();
        SqlTypes[] resultClasses = tempTable.columnDefs;
        int columnCount = tempTable.columnCount;
        for (int i = 0; i < columnCount; i++) {
            ColumnInfo ci = tempTable.getColumnInfo(i);
            columns.put(ci.getKey(), ci);
        }
        ColumnRef tableSchema = session.database.catalog.newTempName();
        int[] primaryKeys = tempTable.keyColumnIds;
        QueryTable tempPlan = new QueryTable(session.database, tableSchema, 2,
                resultClasses, columns, primaryKeys);
        tempPlan.store = session.statements.getStore(tempPlan, true);
        this.currentTable = tempPlan;
    }

    /**
     * Inserts a row into the current table, optionally skipping rows already present.
     */
    public void insertRow(SqlSession session, Object[] values, boolean ignoreDupes) {
        // Looks the values up through currentTable's row index. Any match means the row is
        // skipped; otherwise a row is created and indexed in the store.
        if (ignoreDupes && currentTable.getRowIndex().findRow(session, currentTable.store, values).hasNext())
            return;  //already exists
        Row memory = currentTable.store.createRow(session, values, false);
        currentTable.store.indexRow(session, memory);
    }

    /**
     * After this call, openCursor goes straight to the superclass cursor over currentTable. The
     * session argument is not used.
     */
    public void markDone(SqlSession session) {
        done = true;
    }

    /**
     * Configures query plan to execute based on context.
     */
    void initQuery(SqlSession session) {
        // On the first call, creates a new query, selects every primary-key column and every
        // column flagged in keyColumnMask in table order, then builds the filters. Example: four
        // columns, a key at 0 and the mask set at 2 give columnMap {0,-1,1,-1}. Later calls change
        // nothing.
        if (!initialized) {
            query = new NestedSelect(this);
            int columnCount = table.getColumnCount();
            columnMap = new int[columnCount];
            for (int i = 0; i < columnCount; i++) {
                ColumnMetadata2 column = table.getColumn(i);
                if (column.getPrimaryKeyOrdinal() >= 0 || keyColumnMask[i]) {
                    columnMap[i] = query.getColumnCount();
                    query.addColumn(column);
                } else {
                    columnMap[i] = UNSET;
                }
            }
            buildFilters(session);
        }
        initialized = true;
    }

    private void buildFilters(SqlSession session) {
        // ORs the resolved nodes of all start keys. The end keys add the first node only when both
        // range ends are closed, while every further end key is always ORed in. The two results
        // are then ANDed. Example: start keys A and B with one end key C and closed ends give (A
        // OR B) AND C. startKeys must not be empty.
        QueryNode filter = startKeys[0].resolve(session);
        if (startKeys.length > 1) {
            for (int i = 1; i < startKeys.length; i++)
                filter = QueryNode.combineOr(filter, startKeys[i].resolve(session));
        }
        QueryNode rangeFilter = null;
        if (!startOpen && !endOpen) {
            rangeFilter = endKeys[0].resolve(session);
        }
        if (endKeys.length > 1) {
            for (int i = 1; i < endKeys.length; i++) {
                rangeFilter = QueryNode.combineOr(rangeFilter, endKeys[i].resolve(session));
            }
        }
        QueryNode combined = QueryNode.combineAnd(filter, rangeFilter);
        // The same node becomes both the filter and the secondary filter, so addFilter can later
        // rebuild from this base. A null result leaves both as they were.
        if (null != combined) {
            query.setFilter(combined);
            query.setSecondaryFilter(combined);
        }
    }

    /**
     * Creates a fresh query that has filters but no columns, and leaves columnMap unchanged.
     * Because initialized is now false, a following initQuery replaces this query again;
     * openWithColumns, mapColumnsInPlace or finishQuery keep it.
     */
    void reinitialize(SqlSession session) {
        initialized = false;
        query = new NestedSelect(this);
        buildFilters(session);
    }

    /**
     * Hands the candidates to the query, which may consume some of them and shrink the list.
     * Example: 10 candidates with 4 left give 0.6; if the query has children and 50 filters, 0.6 ×
     * 0.7 = 0.42. A null or empty list gives 1.
     */
    void pruneRows(List<JoinCandidate> candidates) {
        int originalCount = 0;
        if (null != candidates) {
            originalCount = candidates.size();
            query.expandFromList(candidates);
            query.loadReferences(candidates);
        }
        query.resolveReferences();
        if (originalCount == 0) {
            costFactor = 1;
        } else {
            //scale by the share of candidates the query consumed
            costFactor = (float) (originalCount - candidates.size()) / originalCount;
            int predicateCount = query.getFilterCount();
            if (query.getChildCount() > 0) {
                if (predicateCount == 0)
                    costFactor = costFactor * .2f;
                else if (predicateCount < 100)
                    costFactor = costFactor * .7f;
                else
                    costFactor = costFactor * .9f;
            }
        }
    }

    public void addFilter(SqlSession session, QueryNode condition) {
        // initQuery runs first so that a query exists. The new filter is always the secondary
        // filter ANDed with the condition, so each call replaces the previous added condition
        // rather than stacking on it. A null condition leaves the filter unchanged.
        initQuery(session);
        if (condition != null) {
            QueryNode combined = QueryNode.combineAnd(query.getSecondaryFilter(), condition);
            if (combined != null) {
                query.setFilter(combined);
            }
        }
    }

    /**
     * Runs the query and marks the plan as initialized.
     */
    void finishQuery(SqlSession session, boolean useKey) {
        // useKey true fetches a single row through fetchNextRow; false fetches through fetchRows.
        // Setting initialized afterwards stops a later initQuery from replacing this query.
        query.prepareStatement(session);
        if (useKey)
            query.fetchNextRow(session, null, null);
        else
            query.fetchRows(session, null, null);
        query.finishStatement(session);
        initialized = true;
    }

    @Override
    public void attachChildren(SqlSession session, List<JoinCandidate> output) {
        // Each start key adds its join candidates to output; a null startKeys array adds nothing.
        if (null != startKeys) {
            for (BranchFilter plan : startKeys)
                plan.addCandidates(session, output, this);
        }
    }

    public void commitTemp() {
        // Commits the store of currentTable, which is a temporary table only after materialize or
        // initTempTable has run.
        this.currentTable.commitStore(currentTable.store);
    }

    /**
     * Replaces the query filter with the given expression converted for this plan.
     */
    public void addFilterFor(SqlSession session, DatabaseConnection filter) {
        // Replaces the filter outright, with no AND against the secondary filter, and leaves the
        // secondary filter unchanged; query must already exist.
        QueryNode expr = filter.toQueryNode(session, this);
        query.setFilter(expr);
    }

    /**
     * Maps key and selected columns to their own positions.
     */
    public void mapColumnsInPlace(SqlSession session) {
        // Maps each key or masked column to its own table position instead of a compact query
        // position, so the reader's column indexes must match table positions. Example: a key at 0
        // and the mask set at 2 give {0,-1,2,-1}. No columns are added to the query.
        assert (query != null);
        int columnCount = table.getColumnCount();
        columnMap = new int[columnCount];
        for (int i = 0; i < columnCount; i++) {
            ColumnMetadata2 column = table.getColumn(i);
            if (column.getPrimaryKeyOrdinal() >= 0 || keyColumnMask[i]) {
                columnMap[i] = i;
            } else {
                columnMap[i] = UNSET;
            }
        }
        initialized = true;
    }

    @Override
    public String getPrimaryTableName() {
        return table.getPrimaryTableName();
    }

    List<List<ColumnAlias>> getKeyGroups(SqlSession session) {
        // The first result is cached for the life of the plan; the session's API for the table
        // must be a RestSession for the cast to succeed.
        if (keyGroups == null) {
            RestSession api = (RestSession) session.apiFor(table);
            keyGroups = table.collectFilterGroups(api, false);
        }
        return keyGroups;
    }

    void openChildren(SqlSession session, JoinPlanner planner) {
        // Unlike attachChildren, this has no null check, so startKeys must be set.
        for (BranchFilter child : startKeys) {
            child.attachResult(session, planner);
        }
    }

    void closeChildren(SqlSession session, JoinPlanner planner) {
        for (BranchFilter child : startKeys) {
            child.detachResult(session, planner);
        }
    }

    /**
     * Traverses over rows returned by the source reader.
     */
    class ScanCursor implements RowCursor {
        /**
         * Holds the session, reader and row state for one pass over a source reader. Rows are
         * turned into table-width rows through the owner's columnMap and checked against the first
         * start key's filters.
         */
        SqlSession session;
        int cursorType;
        /**
         * currentRow starts as the owner's default row. extendedRow is a buffer created on first
         * use and reused for every row.
         */
        Object[] currentRow, extendedRow;
        Row currentRecord;
        boolean beforeFirst;
        ScanPlan owner;
        DataReader reader;
        /**
         * The query's column count when the cursor is created; aggregated values start at this
         * index in extendedRow.
         */
        final int columnCount;
        BranchFilter[] branches;
        int aggregateCount;
        /**
         * Incremented for every row built, including rows the filters then reject.
         */
        long rowNumber;
        /**
         * Cleared by markExhausted; after that, next returns rows without running the filters.
         */
        public boolean active;

        private ScanCursor(SqlSession session,
                           ScanPlan queryPlan, DataReader reader) {
            this(session, queryPlan, reader, 0);
        }

        private ScanCursor(SqlSession session, ScanPlan queryPlan,
                           DataReader reader, int extraColumns) {
            this.cursorType = queryPlan.cursorType;
            this.session = session;
            this.owner = queryPlan;
            this.currentRow = queryPlan.defaultRow;
            this.beforeFirst = true;
            this.reader = reader;
            columnCount = queryPlan.query.getColumnCount();
            this.branches = queryPlan.startKeys;
            this.aggregateCount = extraColumns;
            this.active = true;
        }

        /**
         * Index 0 is the first aggregated column. The value is valid only after next has filled
         * extendedRow with aggregateCount above zero.
         */
        public Object getExtra(int columnIndex) {
            return extendedRow[columnIndex + columnCount];
        }

        @Override
        public Row fetchRecord() {
            return null;
        }

        @Override
        public Object[] fetchRow() {
            return null;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public void clearState() {

        }

        @Override
        public boolean seekKey(boolean[] mask) {
            return false;
        }

        @Override
        public void release() {
            // Closes only the reader; the cursor's state stays as it is.
            if (null != reader)
                reader.close();
        }

        @Override
        public boolean isBeforeFirst() {
            return false;
        }

        /**
         * Advances the reader to the next row and copies values.
         */
        @Override
        public boolean next() {
            while (reader.read()) {
                // Rows are buffered when there are aggregate columns or a row limit. The fetched
                // columns are then copied once, and columnMap indexes into the buffer instead of
                // the reader.
                boolean useExtended = this.aggregateCount > 0 || owner.rowLimit != 0;
                if (useExtended) {
                    if (null == extendedRow)
                        extendedRow = new Object[columnCount + aggregateCount];
                    for (int i = 0; i < columnCount; i++)  //copy values
                        extendedRow[i] = reader.getData(i);
                }
                // For read-only queries, the high-water mark moves with every row read, including
                // rows skipped further down.
                if (owner.query.isReadOnly)
                    tempTable.updateHighWaterMark(reader.getLastModifiedTime());
                // The row is applied to tempTable before the deleted check, so deleted rows are
                // applied too.
                if (owner.rowLimit != 0)
                    tempTable.applyRow(session, extendedRow);
                // Deleted rows are skipped only for fetched queries.
                if (owner.query.isFetched && reader.isRowDeleted())
                    continue;
                if (aggregateCount > 0) {
                    // Loops over the alias count; openWithColumns sets aggregateCount to that same
                    // count.
                    for (int i = 0; i < owner.aliases.length; i++)
                        extendedRow[columnCount + i] = reader.getDataForAggregatedColumn(columnCount + i,
                                owner.aggregateTypes[i]);
                }
                // This local shadows the field and holds the table width, not the query width.
                int columnCount = owner.table.getColumnCount();
                this.currentRow = new Object[columnCount];
                // The map can be longer than the table, but the extra alias slots are UNSET, so
                // only table positions are written.
                for (int i = 0; i < owner.columnMap.length; i++) {
                    int j = owner.columnMap[i];
                    if (j != UNSET) {
                        if (useExtended)
                            currentRow[i] = extendedRow[j];
                        else
                            currentRow[i] = reader.getData(j);
                    }
                }
                this.currentRecord = new Row(owner.tempTable, currentRow);
                this.currentRecord.setRowNumber(rowNumber++);
                // Once markExhausted has run, every row is returned without filtering.
                if (!active)
                    return true;
                // Only the first start key's filter and secondary filters are checked, so branches
                // must have at least one element; a rejected row moves the loop on to the next
                // reader row.
                DatabaseConnection predicate = branches[0].filter;
                if (predicate != null && !predicate.isTrue(session))
                    continue;
                boolean accepted = true;
                if (branches[0].secondaryFilters != null) {
                    for (DatabaseConnection filter : branches[0].secondaryFilters) {
                        if (filter != null && !filter.isTrue(session)) {
                            accepted = false;
                            break;
                        }
                    }
                }
                if (accepted)
                    return true;
            }
            // no more rows
            return false;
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

        }

        /**
         * Puts currentTable's cursor count in the high 32 bits and the row id in the low bits.
         * Example: a count of 2 and row id 5 give 2·2³² + 5 = 8589934597. Returns 0 before the
         * first row.
         */
        @Override
        public long getPosition() {
            if (null == currentRecord)
                return 0;
            else {
                long temp = (long) owner.currentTable.getCursorCount() << 32;
                return temp + currentRecord.getRowId();
            }
        }

        @Override
        public Object getRowId() {
            if (null == currentRecord)
                return null;
            else {
                // The row id is the packed position, boxed through NumericValues.
                long val = getPosition();
                return NumericValues.valueOf(val);
            }
        }

        @Override
        public void reset() {

        }

        @Override
        public int getCursorType() {
            return cursorType;
        }

        /**
         * Turns off filtering instead of ending the read; later rows are still returned.
         */
        @Override
        public void markExhausted() {
            this.active = false;
        }
    }

    /**
     * Reads all source rows into a temporary index and iterates over it.
     */
    static class IndexedCursor implements RowCursor {
        /**
         * Loads every reader row into a SortedIndex over tempTable during construction, and then
         * iterates that index from the owner's lookup key.
         */
        SqlSession session;
        int cursorType;
        RowIterator delegate;
        PersistHandle store;
        Object[] currentRow;
        Row currentRecord;
        boolean beforeFirst;
        ScanPlan owner;
        DataReader reader;
        /**
         * One buffer, sized to the query's column count, is reused for each reader row.
         */
        final Object[] rowBuffer;
        final int bufferSize;
        BranchFilter[] branches;
        SortedIndex sortIndex;

        IndexedCursor(SqlSession session, ScanPlan owner,
                      DataReader reader) {
            this.cursorType = owner.cursorType;
            this.session = session;
            this.owner = owner;
            this.currentRow = owner.defaultRow;
            this.beforeFirst = true;
            this.reader = reader;
            bufferSize = owner.query.getColumnCount();
            rowBuffer = new Object[bufferSize];
            this.branches = owner.startKeys;
            UpdatableTable schema1 = owner.tempTable;
            ColumnRef spec = schema1.getName();
            this.store = schema1.getStore(session);
            // The index covers a single column, position 3, with the default key type. The same
            // array is passed for both sort-order arguments.
            int[] columnIndices = new int[1];
            columnIndices[0] = 3;
            boolean[] sortOrder = new boolean[columnIndices.length];
            SqlTypes[] resultTypes = new SqlTypes[columnIndices.length];
            resultTypes[0] = SqlTypes.DEFAULT_KEY_TYPE;
            spec = session.database.catalog.newName("IDX", spec,
                    schema1.ownerName, 20);
            long id = session.database.idGenerator.nextId();
            sortIndex = new SortedIndex(spec, id, schema1,
                    columnIndices, sortOrder, sortOrder, resultTypes, false,
                    false, false, false);
            int k = 0;
            // The whole reader is consumed here, before next is ever called; k numbers the rows in
            // read order.
            while (reader.read()) {
                // get all the data
                for (int i = 0; i < bufferSize; i++)
                    rowBuffer[i] = reader.getData(i);
                this.currentRow = new Object[owner.table.getColumnCount()];
                for (int i = 0; i < owner.columnMap.length; i++) {
                    int j = owner.columnMap[i];
                    if (j != UNSET) {
                        currentRow[i] = rowBuffer[j];
                    }
                }
                CachedRow record = new CachedRow(
                        owner.tempTable, currentRow, k, store);
                sortIndex.insert(session, store, record);
                k++;
            }
        }

        @Override
        public Row fetchRecord() {
            return null;
        }

        @Override
        public Object[] fetchRow() {
            return null;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public void clearState() {

        }

        @Override
        public boolean seekKey(boolean[] mask) {
            return false;
        }

        @Override
        public void release() {
            if (null != reader)
                reader.close();

        }

        @Override
        public long getPosition() {
            return 0;
        }

        @Override
        public boolean isBeforeFirst() {
            return false;
        }

        @Override
        public boolean next() {
            // The first call opens the index iterator from the owner's lookup key.
            if (beforeFirst) {
                beforeFirst = false;
                openStore();
            }

            while (true) {
                this.currentRecord = delegate.getNextRow();
                // At the end of the rows, the iterator is released and false is returned.
                if (currentRecord == null) {
                    // no more records
                    delegate.release();
                    return false;
                }
                this.currentRow = currentRecord.data;
                // Only the first start key's main filter is checked here; secondary filters are
                // not applied.
                DatabaseConnection predicate = branches[0].filter;
                if (predicate != null && !predicate.isTrue(session))
                    continue;
                return true;
            }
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

        }

        @Override
        public Object getRowId() {
            return null;
        }

        @Override
        public void reset() {
            // Releases the iterator and rewinds, so the next call to next reopens it from the
            // lookup key. The loaded rows stay in the index, and the reader is not read again.
            if (this.delegate != null)
                delegate.release();
            this.delegate = null;
            this.currentRow = owner.defaultRow;
            this.currentRecord = null;
            this.beforeFirst = true;
        }

        @Override
        public int getCursorType() {
            return this.cursorType;
        }

        protected void openStore() {
            // Rows are returned in index order, starting at the owner's lookup key.
            this.delegate = this.sortIndex.firstRow(session, this.store,
                    this.owner.lookupKey);
        }

        @Override
        public void markExhausted() {

        }
    }

    /**
     * Reads all source rows into a temporary table and iterates over it through its index.
     */
    static class MaterializedCursor implements RowCursor {
        /**
         * Builds its own temporary table during construction, separate from the owner: the owner's
         * currentTable and done are not touched.
         */
        SqlSession session;
        int cursorType;
        RowIterator delegate;
        PersistHandle store;
        Object[] currentRow;
        Row currentRecord;
        boolean beforeFirst;
        ScanPlan owner;
        DataReader reader;
        /**
         * Sized to the query's column count.
         */
        final Object[] keyBuffer;
        final int keyCount;
        BranchFilter[] branches;
        QueryTable tempPlan;
        UpdatableTable table;
        RowIndex tempIndex;

        MaterializedCursor(SqlSession session, ScanPlan owner,
                           DataReader reader) {
            this.cursorType = owner.cursorType;
            this.session = session;
            this.owner = owner;
            this.currentRow = owner.defaultRow;
            this.beforeFirst = true;
            this.reader = reader;
            keyCount = owner.query.getColumnCount();
            this.keyBuffer = new Object[keyCount];
            this.branches = owner.startKeys;
            this.table = owner.tempTable;
            // Passed to QueryTable in the same argument position as the constant used in
            // materialize.
            int columnCount = 2;
            ColumnList columns = new ColumnList();
            SqlTypes[] resultTypes = table.columnDefs;
            int columnWidth = this.table.columnCount;
            for (int i = 0; i < columnWidth; i++) {
                ColumnInfo ci = this.table.getColumnInfo(i);
                columns.put(ci.getKey(), ci);
            }
            ColumnRef tableSchema = session.database.catalog.newTempName();
            int[] primaryKey = table.keyColumnIds;
            tempPlan = new QueryTable(session.database, tableSchema, columnCount,
                    resultTypes, columns, primaryKey);
            store = session.statements.getStore(tempPlan, true);
            this.tempPlan.store = this.store;

            // Reads every source row into the cursor's temporary table through the owner's
            // columnMap, leaving UNSET columns null; the reader stays open until release.
            while (reader.read()) {
                Object[] row = new Object[columnWidth];
                for (int i = 0; i < columnWidth; i++) {
                    int mappedCol = owner.columnMap[i];
                    if (mappedCol != UNSET)
                        row[i] = reader.getData(mappedCol);
                }
                Row memory = store.createRow(session, row, false);
                store.indexRow(session, memory);
            }
            // The row index is taken once all rows are stored; openStore walks it from the owner's
            // lookup key.
            tempIndex = tempPlan.getRowIndex();
        }

        @Override
        public Row fetchRecord() {
            return null;
        }

        @Override
        public Object[] fetchRow() {
            return null;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public void clearState() {

        }

        @Override
        public boolean seekKey(boolean[] mask) {
            return false;
        }

        @Override
        public void release() {
            if (null != reader)
                reader.close();

        }

        @Override
        public long getPosition() {
            return 0;
        }

        @Override
        public boolean isBeforeFirst() {
            // True until the first next and again after reset.
            return this.beforeFirst;
        }

        @Override
        public boolean next() {
            // The first call opens the row index iterator from the owner's lookup key.
            if (beforeFirst) {
                beforeFirst = false;
                openStore();
            }

            while (true) {
                this.currentRecord = delegate.getNextRow();
                if (currentRecord == null) {
                    // no more records
                    delegate.release();
                    return false;
                }
                this.currentRow = currentRecord.data;
                // Only the first start key's main filter is checked; a rejected row moves on to
                // the next indexed row.
                DatabaseConnection predicate = branches[0].filter;
                if (predicate != null && !predicate.isTrue(session))
                    continue;
                return true;
            }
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

        }

        @Override
        public Object getRowId() {
            return null;
        }

        @Override
        public void reset() {
            // Releases the iterator and rewinds; the stored rows are kept and walked again from
            // the lookup key on the next call to next.
            if (this.delegate != null)
                delegate.release();
            this.delegate = null;
            this.currentRow = owner.defaultRow;
            this.currentRecord = null;
            this.beforeFirst = true;
        }

        @Override
        public int getCursorType() {
            return cursorType;
        }

        protected void openStore() {
            this.delegate = tempIndex.firstRow(session, this.store,
                    this.owner.lookupKey);
        }

        @Override
        public void markExhausted() {

        }
    }
}
