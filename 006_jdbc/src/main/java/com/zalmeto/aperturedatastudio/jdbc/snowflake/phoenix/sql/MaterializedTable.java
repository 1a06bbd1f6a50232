/*
 * Exposes a store-backed table whose rows come from a QueryBlock run against the store chosen for
 * its table metadata. The rows are either streamed through a ReaderCursor or copied into a local
 * TempTable that then replaces activeTable. ensureQuery builds the query once: it selects the
 * needed columns, records in columnMap where each table column sits in the query's column list,
 * and sets the range filter from buildFilter. The prepared flag guards that build, and loaded
 * marks that activeTable already holds the rows. StoredCursor and IndexedCursor copy reader rows
 * into local structures when they are built, while ReaderCursor projects rows on the fly and tests
 * range conditions.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.AbstractPhoenixSession;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.PagedResultReader;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AbstractPhoenixAdapter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.BaseRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.KeyColumn;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.ValueCollector;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.ValueConverter;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Hooks.Listener;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.NameManager.NameFactory;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names.NameSpace;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.index.IndexBuilder;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.index.IndexScan;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ColumnMap;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.ExecutionListener;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.HashSet;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.lib.RowList;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.Cursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.CursorSource;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MaterializedTable extends BaseTable {
    /**
     * Metadata of the underlying store table; columnMap is indexed by its column positions and it
     * picks the store through context.getStoreFor.
     */
    final DbTableMeta table;
    /**
     * Captured from activeTable at construction and never reassigned. Its column types, count and
     * index map shape every temp table built here, even after activeTable is replaced.
     */
    public final BatchStatementSpec schema;
    /**
     * Built by ensureQuery or rebuildQuery; the order of its column list defines the slot numbers
     * stored in columnMap.
     */
    public QueryBlock query;
    /**
     * Set by openProjection. ReaderCursor reads one aggregated column per alias, using the
     * matching entry of aggregateTypes.
     */
    String aliases[] = null;
    ColumnType aggregateTypes[] = null;
    /**
     * Written by updateSelectivity: 1 when nothing was resolved, otherwise a fraction scaled down
     * while child queries remain.
     */
    float costRatio;
    /**
     * Once true, openCursor and openReader hand out the base cursor over activeTable. materialize
     * and markLoaded set it; invalidate clears it only when isReady is false.
     */
    private boolean loaded;
    /**
     * True once query and columnMap are built, so ensureQuery and openProjection keep the existing
     * ones; rebuildQuery clears it.
     */
    public boolean prepared;
    ExpressionNode predicates[];
    public boolean readOnly;
    /**
     * Passed to executeReader. A nonzero value makes ReaderCursor buffer each row and feed it to
     * schema.applyRow.
     */
    public long version;
    /**
     * When non-null, materialize sets these as the index columns of the temp table it builds.
     */
    int keyColumns[];
    public boolean cacheable;
    private ArrayList<ValueCollector> filters;
    /**
     * Holds the result of getKeyColumns after the first non-null lookup.
     */
    private List<List<KeyColumn>> cachedMetadata;
    /**
     * Indexed by table column; each value is the slot in the query's column list, or NO_COLUMN.
     * With columns 0 and 2 selected in that order, the map is {0, -1, 1}.
     */
    private int[] columnMap;
    boolean enabled = true;
    static final int NO_COLUMN = -1;

    /**
     * schema and table are read from activeTable right after the super constructor sets it. They
     * keep describing the original table after activeTable is swapped for a temp table.
     */
    public MaterializedTable(Catalog schema, NameFactory name, ExecutionListener context, NameFactory[] references, Listener hook) {
        super(schema, name, context, references, hook);
        this.schema = activeTable;
        this.table = this.schema.metaTable;
    }

    @Override
    void invalidate() {
        // A table that reports itself ready keeps its loaded rows; otherwise the next openCursor
        // reloads or re-streams them.
        if (!isReady()) {
            loaded = false;
        }
    }

    public QueryNode getFilter() {
        return query.getPredicate();
    }

    public QueryNode lookup(String keyRange, String columnName) {
        return null;
    }

    /**
     * When either bound is open, buildFilter does not use the filter of endRanges[0].
     */
    public boolean isUnbounded() {
        return startUnbounded || endUnbounded;
    }

    @Override
    boolean canRefresh() {
        return true;
    }

    @Override
    boolean canMaterialize() {
        return true;
    }
    
    @Override
    public void refresh() {
        super.refresh();        
    }
    
    @Override
    public void setFlags(boolean withConditions, boolean withIntervals) {
        super.setFlags(withConditions, withIntervals);      
    }
    
    @Override
    public void setContext(ExecutionListener listener) {
        super.setContext(listener);      
    }
    
    @Override
    public void setLimit(int maxRows) {
        super.setLimit(maxRows);
    }
    
    @Override
    public void resetConditions() {
        super.resetConditions();        
    }
    
    @Override
    public void bindPredicate(String varName, ExpressionNode predicateExpr) {
        super.bindPredicate(varName, predicateExpr);      
    }
    
    @Override
    public ColumnRef findColumn(String attribute) {
        return super.findColumn(attribute);
    }
    
    @Override
    public ColumnCatalog getSchema() {
        // The cast throws ClassCastException if the captured spec is not a ColumnCatalog.
        return (ColumnCatalog) schema;
    }
    
    @Override
    public void fill(RowList output) {
        super.fill(output);        
    }
    
    /**
     * Inserts a ColumnRef for each schema column at consecutive positions from position, skipping
     * labels found in blacklist, and returns the next free position. For example, starting at 3
     * with four columns and one blacklisted, it inserts three refs and returns 6. Skipped columns
     * keep their index i in the refs that remain.
     */
    @Override
    public int addColumns(RowList container, int position, HashSet blacklist) {
        Catalog schema = getSchema();
        int totalFields = schema.getColumnCount();
        for (int i = 0; i < totalFields; ++i) {
            ColumnInfo colInfo = schema.getColumnInfo(i);
            // When columnNames is set it must hold at least one label per schema column, because
            // it is read with the same index.
            String label = (columnNames == null) ? colInfo.getMeta().name : (String) columnNames.get(i);
            if (blacklist == null || !blacklist.contains(label)) {
                ColumnRef link = new ColumnRef(this, i);
                container.add(position++, link);
            }
        }
        return position;
    }
    
    @Override
    public void initFrom(BaseTable src, ExpressionNode restriction, HashSet dropped) {
        super.initFrom(src, restriction, dropped);        
    }
    
    @Override
    public void finish() {
        super.finish();        
    }
    
    @Override
    public ExpressionNode getPredicate() {
        return super.getPredicate();
    }
    
    @Override
    public void applyPredicate(ExpressionNode predicate) {
        super.applyPredicate(predicate);      
    }
    
    @Override
    public void clearCache() {
        super.clearCache();
    }
    
    @Override
    public void setSources(BaseTable[] sources, BaseTable[] aliases) {
        super.setSources(sources, aliases);        
    }
    
    @Override
    public void setSortKeys(Session context, OrderByExpression order, OrderByExpression keys[]) {
        super.setSortKeys(context, order, keys);
    }
    
    @Override
    public String describeColumn(Session rsmd, int columnIndex) {
        return super.describeColumn(rsmd, columnIndex);
    }

    /**
     * Needs query to exist. The column counts as selected only if the query's column list contains
     * it.
     */
    public boolean isColumnSelected(int index) {
        return query.indexOfColumn(table.getColumn(index)) >= 0;
    }

    public void addFilter(QueryNode filter) {
        // ANDs the new filter onto the current predicate, so repeated calls keep narrowing the
        // result.
        QueryNode cluase = query.getPredicate();
        query.setPredicate(QueryNode.combineAnd(cluase, filter));
    }

    void addClause(ValueCollector node) {
        // The list is created on first use, so filters stays null until a clause is added.
        if (filters == null) {
            filters = new ArrayList<>();
        }

        filters.add(node);
    }

    /**
     * When rows are not loaded, a cacheable table builds the query and streams straight from the
     * store with its version and readOnly flag. A non-cacheable one is first copied into a temp
     * table by materialize and then falls through to the base cursor. Once loaded, only the base
     * cursor is used.
     */
    @Override
    public Cursor openCursor(Session context) {
        if (!loaded) {
            if (cacheable) {
                ensureQuery(context);
                RowCursor source = context.getStoreFor(table).executeReader(query, version, readOnly);
                ReaderCursor c = new ReaderCursor(context, this, source);
                context.state.register(c);
                return c;
            } else {
                materialize(context);
            }
        }

        return super.openCursor(context);
    }

    /**
     * Same as the cacheable path of openCursor, but the reader is run by the given adapter and the
     * cursor belongs to the adapter's owner session.
     */
    public Cursor openReader(AbstractPhoenixAdapter session, BaseRequest options) {
        if (!loaded) {
            ensureQuery(session.getOwnerSession());

            RowCursor source = session.executeReader(query, version, readOnly);
            // A request that carries a reader requires the source to be a PagedResultReader. The
            // cast throws ClassCastException otherwise, and the source takes its initial state
            // from the request.
            if (options.getReader() != null) {
                PagedResultReader pagedSrc = (PagedResultReader) source;
                pagedSrc.setReaderInitialState(options);
            }
            ReaderCursor c = new ReaderCursor(session.getOwnerSession(), this, source);
            session.getOwnerSession().state.register(c);
            return c;
        }

        return super.openCursor(session.getOwnerSession());
    }

    /**
     * On the first call it sizes columnMap to the table columns plus one entry per alias, all
     * NO_COLUMN. It then appends each picked column to the existing query, whose slot is the
     * column count before the append. Later calls reuse the map, aliases and types, but the cursor
     * still gets the alias count from the current call. The query runs with version 0 and readOnly
     * false.
     */
    public Cursor openProjection(Session context, boolean picked[], String aliases[], ColumnType types[]) {
        int aggregate = null == aliases ? 0 : aliases.length;
        if (!prepared) {
            int numColumns = table.getColumnCount();
            columnMap = new int[numColumns + aggregate];
            Arrays.fill(columnMap, NO_COLUMN);

            if (null != picked) {
                // Only a plain projection with no aggregates takes the indexed-column fallback
                // below; an aggregate query may legitimately pick no base columns.
                if (aggregate == 0) {
                    boolean any = false;
                    for (boolean flag : picked) {
                        if (flag) {
                            any = true;
                            break;
                        }
                    }

                    // nothing picked: fall back to the indexed columns
                    if (!any) {
                        // This writes into the caller's array. For example, with picked {false,
                        // false, false} and only column 1 indexed, picked becomes {false, true,
                        // false} and only column 1 is added to the query.
                        for (int i = 0; i < picked.length; ++i) {
                            if (table.getColumn(i).getIndex() >= 0) {
                                picked[i] = true;
                            }
                        }

                    }
                }

                // picked must have at least one entry per table column, since every index up to
                // numColumns is read.
                for (int i = 0; i < numColumns; ++i) {
                    if (picked[i]) {
                        Column column = table.getColumn(i);
                        columnMap[i] = query.getColumnCount();
                        query.addColumn(column);
                    }
                }
            }

            // The aggregate slots must stay NO_COLUMN. ReaderCursor.next walks the whole map, but
            // its currentRow has only one entry per table column, and aggregate values are reached
            // through getAggregateValue instead.
            for (int i = 0; i < aggregate; ++i) {
                columnMap[i + numColumns] = NO_COLUMN;
            }
            this.aliases = aliases;
            this.aggregateTypes = types;
        }

        // Set even when the map already existed, so the next projection call reuses this setup.
        prepared = true;
        RowCursor source = context.getStoreFor(table).executeReader(query, 0, false);
        ReaderCursor c = new ReaderCursor(context, this, source, aggregate);
        context.state.register(c);
        return c;
    }

    /**
     * Builds an empty temp table shaped like schema, runs the prepared query with version 0, and
     * copies every row through columnMap. Unselected columns stay null. It then installs the temp
     * table as activeTable and marks the table loaded.
     */
    public void materialize(Session context) {
        int kind = 2;
        ColumnMap columns = new ColumnMap();
        ColumnType values[] = schema.columnTypes;
        int numColumns = schema.columnCount;

        for (int i = 0; i < numColumns; ++i) {
            ColumnInfo colInfo = schema.getColumnInfo(i);
            columns.put(colInfo.getName(), colInfo);
        }
        // Each temp table gets a fresh name space from the database, so repeated materializations
        // do not share a name.
        NameSpace name = context.database.names.newNameSpace();
        int indexing[] = schema.indexMap;

        TempTable target = new TempTable(context.database, name, kind, values, columns, indexing);

        if (null != keyColumns) {
            target.setIndexColumns(context, keyColumns);
        }
        // The handle is attached to the temp table before any row is added, because the rows are
        // created and stored through it.
        PersistHandle handler = context.resultSetManager.createPersistHandle(target, true);
        target.persistHandle = handler;
        // Runs after the temp table exists but before the reader is opened; on the first call this
        // is what fills columnMap.
        this.ensureQuery(context);
        RowCursor source = context.getStoreFor(table).executeReader(query, 0, false);

        while (source.read()) {
            Object newRow[] = new Object[numColumns];
            // Loops over schema.columnCount entries of columnMap, so the map must be at least that
            // long.
            for (int i = 0; i < numColumns; ++i) {
                int slot = columnMap[i];
                if (slot != NO_COLUMN) {
                    newRow[i] = source.getData(slot);
                }
            }
            Row row = handler.createRow(context, newRow, false);
            handler.addRow(context, row);
        }
        source.close();

        // From here on, activeTable no longer matches schema, and getRowId in ReaderCursor uses
        // the temp table's id.
        this.activeTable = target;
        this.loaded = true;
    }

    /**
     * Needs a prepared query and columnMap. activeTable must already have a persist handle, such
     * as the temp table that buildIndex installs. Each row goes through readRow, so rows whose
     * primary key is already present are dropped.
     */
    public void loadRows(Session context) {
        RowCursor source = context.getStoreFor(table).executeReader(query, 0, false);
        while (source.read()) {
            readRow(context, source);
        }
        source.close();
    }

    /**
     * Returns the raw reader with version 0; the caller must close it.
     */
    public RowCursor openScan(Session context) {
        return context.getStoreFor(table).executeReader(query, 0, false);
    }

    /**
     * The column must be selected in the query, that is its columnMap entry must not be NO_COLUMN,
     * for the slot to address real data.
     */
    public Object readValue(Session context, RowCursor source, Column column) {
        int slot = columnMap[column.getColumnIndex()];
        return source.getData(slot);
    }

    /**
     * The new row is sized by activeTable, which may differ from the table column count, and it is
     * filled only at mapped positions.
     */
    public void readRow(Session context, RowCursor source) {
        int count = activeTable.columnCount;
        Object newRow[] = new Object[count];

        for (int i = 0; i < count; ++i) {
            int slot = columnMap[i];
            if (slot != NO_COLUMN) {
                newRow[i] = source.getData(slot);
            }
        }
        // Passing unique as true makes rows with an existing primary-key match be skipped
        // silently.
        this.insertRow(context, newRow, true);
    }

    /**
     * Installs an empty temp table shaped like schema as activeTable, without key columns or rows,
     * and leaves loaded unchanged. Rows arrive later through loadRows, readRow or insertRow, and
     * markLoaded records completion.
     */
    public void buildIndex(Session context) {
        int kind = 2;
        ColumnMap columns = new ColumnMap();
        ColumnType values[] = schema.columnTypes;
        int numColumns = schema.columnCount;

        for (int i = 0; i < numColumns; ++i) {
            ColumnInfo colInfo = schema.getColumnInfo(i);
            columns.put(colInfo.getName(), colInfo);
        }
        NameSpace name = context.database.names.newNameSpace();
        int indexing[] = schema.indexMap;
        TempTable target = new TempTable(context.database, name, kind, values, columns, indexing);

        PersistHandle handler = context.resultSetManager.createPersistHandle(target, true);
        target.persistHandle = handler;
        this.activeTable = target;
    }

    public void insertRow(Session context, Object newRow[], boolean unique) {
        if (unique) {
            // Any match of newRow in the primary index ends the call without an insert, so
            // duplicates never reach the persist handle.
            if (activeTable.getPrimaryIndex().find(context, activeTable.persistHandle, newRow).hasNext()) {
                return;
            }
        }
        Row row = activeTable.persistHandle.createRow(context, newRow, false);
        activeTable.persistHandle.addRow(context, row);
    }

    public void markLoaded(Session context) {
        this.loaded = true;
    }

    /**
     * On the first call it selects every column that is indexed or flagged in columnNeeded. For
     * example, with A indexed, B unneeded and C needed, the query lists A and C and the map is {0,
     * -1, 1}. It then applies the range filter. Later calls leave query and columnMap as they are.
     */
    void ensureQuery(Session context) {
        if (!prepared) {
            query = new QueryBlock(this);
            int numColumns = table.getColumnCount();
            columnMap = new int[numColumns];
            for (int i = 0; i < numColumns; ++i) {
                Column column = table.getColumn(i);
                if (column.getIndex() >= 0 || columnNeeded[i]) {
                    columnMap[i] = query.getColumnCount();
                    query.addColumn(column);
                } else {
                    columnMap[i] = NO_COLUMN;
                }
            }
            buildFilter(context);
        }

        prepared = true;
    }

    /**
     * ORs the filters of all start ranges, ORs the end ranges, and ANDs the two results. For
     * example, start ranges r1 and r2 with end range e1 give (r1 OR r2) AND e1. startRanges must
     * hold at least one entry.
     */
    private void buildFilter(Session context) {
        QueryNode startCondition = startRanges[0].buildFilter(context);
        if (startRanges.length > 1) {
            for (int i = 1; i < startRanges.length; ++i) {
                startCondition = QueryNode.combineOr(startCondition, startRanges[i].buildFilter(context));
            }
        }
        QueryNode endCondition = null;
        // When either end is unbounded, endRanges[0] contributes no filter.
        if (!(startUnbounded || endUnbounded)) {
            endCondition = endRanges[0].buildFilter(context);
        }
        if (endRanges.length > 1) {

            for (int i = 1; i < endRanges.length; ++i) {
                endCondition = QueryNode.combineOr(endCondition, endRanges[i].buildFilter(context));
            }
        }
        QueryNode filter = QueryNode.combineAnd(startCondition, endCondition);

        // The same filter becomes both the predicate and the sort predicate; applyFilter later
        // rebuilds the predicate from the sort predicate. A null result leaves the query's filters
        // untouched.
        if (null != filter) {
            query.setPredicate(filter);
            query.setSortPredicate(filter);
        }
    }

    /**
     * Replaces the query with one that carries only the range filter and no columns, leaving
     * columnMap as it was. Because prepared is false, a later ensureQuery call builds the query
     * and column map again.
     */
    void rebuildQuery(Session context) {
        this.prepared = false;
        this.query = new QueryBlock(this);
        this.buildFilter(context);
    }

    void updateSelectivity(List<ForeignKeyLink> resolve) {
        int removed = 0;

        // removed records the list size before the query calls, so the ratio below measures how
        // many links those calls took out of the list.
        if (resolve != null) {
            removed = resolve.size();
            query.expandChildren(resolve);
            query.addChildren(resolve);
        }
        query.resolve();

        if (0 == removed) {
            this.costRatio = 1.f;
        } else {
            // For example, if four links were passed and one is left, the ratio is (4 - 1) / 4 =
            // 0.75. With children remaining and offset 0 it becomes 0.15, with offset 50 it
            // becomes 0.525, and with offset 200 it becomes 0.675.
            costRatio = ((float) (removed - resolve.size())) / removed;
            int offset = query.getOffset();
            // weight the ratio down when child queries remain
            if (query.getChildCount() > 0) {
                if (0 == offset) {
                    costRatio *= 0.2f;
                } else {
                    if (offset < 100) {
                        costRatio *= 0.7f;
                    } else {
                        costRatio *= 0.9f;
                    }
                }
            }
        }
    }

    /**
     * The new filter is ANDed onto the sort predicate set by buildFilter, not onto the current
     * predicate. Each call therefore replaces the filter of the previous call instead of adding to
     * it. A null filter leaves the predicate unchanged.
     */
    public void applyFilter(Session context, QueryNode filter) {
        ensureQuery(context);
        if (null != filter) {
            QueryNode original = query.getSortPredicate();
            QueryNode predicate = QueryNode.combineAnd(original, filter);
            if (null != predicate) {
                query.setPredicate(predicate);
            }
        }
    }

    /**
     * The keys flag chooses fillNextRow over fillFromReader; both get null arguments here, between
     * apply and finish.
     */
    void finishSetup(Session context, boolean keys) {
        query.apply(context);
        if (keys) {
            query.fillNextRow(context, null, null);
        } else {
            query.fillFromReader(context, null, null);
        }
        query.finish(context);
        prepared = true;
    }

    @Override
    public void bindBranches(Session s, List<ForeignKeyLink> cloneList) {
        if (null != startRanges) {
            for (IndexRangeCondition indexRange : startRanges) {
                indexRange.collectSubqueries(s, cloneList, this);
            }
        }
    }

    public void commit() {
        // Writes any pending rows of activeTable through its own persist handle.
        activeTable.flush(activeTable.persistHandle);
    }

    /**
     * The built filter replaces the predicate instead of being ANDed, and the sort predicate is
     * untouched; query must already exist.
     */
    public void filterWith(Session context, ExpressionNode where) {
        QueryNode filter = where.buildQuery(context, this);
        this.query.setPredicate(filter);
    }

    /**
     * Unlike ensureQuery, each kept column maps to its own table position, so it fits a query
     * whose columns sit at the table's positions. For example, keeping columns 0 and 2 gives {0,
     * -1, 2}. The assert on query only runs when assertions are enabled.
     */
    public void initColumns(Session context) {
        assert (query != null);
        int numColumns = table.getColumnCount();
        columnMap = new int[numColumns];
        for (int i = 0; i < numColumns; ++i) {
            if (table.getColumn(i).getIndex() >= 0 || columnNeeded[i]) {
                columnMap[i] = i;
            } else {
                columnMap[i] = NO_COLUMN;
            }
        }
        prepared = true;
    }

    @Override
    public String getTableName() {
        return table.getName();
    }

    /**
     * The store must be an AbstractPhoenixSession, otherwise the cast throws ClassCastException. A
     * null result is not cached, so the next call queries again.
     */
    List<List<KeyColumn>> getKeyColumns(Session context) {
        if (cachedMetadata != null) {
            return cachedMetadata;
        }
        AbstractPhoenixSession db = (AbstractPhoenixSession) context.getStoreFor(table);
        this.cachedMetadata = table.getRowsForQuery(db, false);
        return cachedMetadata;
    }

    /**
     * Unlike bindBranches, this and onDelete need startRanges to be non-null.
     */
    void onInsert(Session context, JoinSetBuilder target) {
        for (IndexRangeCondition range : startRanges) {
            range.applyVisitor(context, target);
        }
    }

    void onDelete(Session context, JoinSetBuilder target) {
        for (IndexRangeCondition range : startRanges) {
            range.applyVisitorAlt(context, target);
        }
    }

    /**
     * The constructor drains the reader into a cursor-private temp table shaped like the owner's
     * schema, using the owner's columnMap, and keeps that table's primary index. next opens an
     * index cursor on its first call, filtered by the owner's rowFilter. The reader stays open
     * until release closes it.
     */
    static class StoredCursor implements Cursor {
        CursorSource source;
        Session session;
        Object[] currentRow;
        PersistHandle persistHandle;
        Row currentRecord;
        boolean beforeFirst;
        int resultType;
        MaterializedTable owner;
        RowCursor reader;
        final Object[] rowValues;
        final int columnTotal;
        IndexRangeCondition[] ranges;
        IndexScan scan;
        TempTable tempTable;
        BatchStatementSpec spec;

        StoredCursor(Session session, MaterializedTable table, RowCursor source) {
            this.resultType = table.resultType;
            this.session = session;
            this.owner = table;
            this.currentRow = table.defaultRow;
            this.beforeFirst = true;
            this.reader = source;
            this.columnTotal = table.query.getColumnCount();
            this.rowValues = new Object[columnTotal];
            this.ranges = table.startRanges;
            this.spec = table.schema;

            int kind = 2;
            ColumnMap columns = new ColumnMap();
            ColumnType values[] = spec.columnTypes;
            int numColumns = spec.columnCount;

            for (int i = 0; i < numColumns; ++i) {
                ColumnInfo colInfo = spec.getColumnInfo(i);
                columns.put(colInfo.getName(), colInfo);
            }

            NameSpace name = session.database.names.newNameSpace();
            int indexing[] = spec.indexMap;
            this.tempTable = new TempTable(session.database, name, kind, values, columns, indexing);
            PersistHandle handler = session.resultSetManager.createPersistHandle(tempTable, true);
            tempTable.persistHandle = handler;
            this.persistHandle = handler;

            // The whole result is read here, so building the cursor costs a full pass over the
            // source.
            while (source.read()) {
                Object newRow[] = new Object[numColumns];
                for (int i = 0; i < numColumns; ++i) {
                    int slot = table.columnMap[i];
                    if (slot != NO_COLUMN) {
                        newRow[i] = source.getData(slot);
                    }
                }
                Row row = handler.createRow(session, newRow, false);
                handler.addRow(session, row);
            }
            this.scan = tempTable.getPrimaryIndex();
        }

        @Override
        public Row fetchRecord() {
            return null;
        }

        @Override
        public Object[] fetchValues() {
            return null;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public void close() {

        }

        @Override
        public boolean fetchColumns(boolean[] picked) {
            return false;
        }

        @Override
        public void release() {
            if (this.reader != null) {
                this.reader.close();
            }
        }

        @Override
        public long getRowId() {
            return 0;
        }

        @Override
        public boolean isBeforeFirst() {
            return this.beforeFirst;
        }

        /**
         * The first call opens the scan. Records failing the first range's otherCondition are
         * skipped, and that condition is tested after currentRow is updated. When records run out,
         * the scan source is released and false is returned.
         */
        @Override
        public boolean next() {
            if (this.beforeFirst) {
                this.beforeFirst = false;
                this.openSource();
            }

            while (true) {
                this.currentRecord = source.fetchRecord();
                if (this.currentRecord == null) {
                    this.source.release();
                    return false;
                }
                this.currentRow = currentRecord.values;
                ExpressionNode extra = ranges[0].otherCondition;
                if (extra == null || extra.test(session)) {
                    return true;
                }
            }
        }

        @Override
        public Row getRecord() {
            return this.currentRecord;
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
        }

        @Override
        public Object getRowKey() {
            return null;
        }

        /**
         * Because the temp table is kept, clearing source and restoring beforeFirst lets the next
         * call to next reopen the scan from the start.
         */
        @Override
        public void reset() {
            if (this.source != null) {
                this.source.release();
            }
            this.source = null;
            this.currentRow = owner.defaultRow;
            this.currentRecord = null;
            this.beforeFirst = true;
        }

        @Override
        public int getResultType() {
            return this.resultType;
        }

        protected void openSource() {
            source = this.scan.openCursor(session, persistHandle, owner.rowFilter);
        }

        @Override
        public void disableChecks() {
        }
    }

    /**
     * The constructor reads every source row into rowData and spreads it through the owner's
     * columnMap into a table-wide row. Each row is wrapped in an IndexRow with a sequential id
     * from 0 and added to an IndexBuilder over a handle created from the owner's schema. next then
     * walks that builder's cursor in the same way as StoredCursor.
     */
    static class IndexedCursor implements Cursor {
        CursorSource source;
        Session session;
        Object[] currentRow;
        PersistHandle persistHandle;
        Row currentRecord;
        boolean beforeFirst;
        int resultType;
        MaterializedTable owner;
        RowCursor reader;
        final Object[] rowData;
        final int columnTotal;
        IndexRangeCondition[] ranges;
        IndexBuilder builder;

        IndexedCursor(Session session, MaterializedTable table, RowCursor source) {
            this.resultType = table.resultType;
            this.session = session;
            this.owner = table;
            this.currentRow = table.defaultRow;
            this.beforeFirst = true;
            this.reader = source;
            this.columnTotal = table.query.getColumnCount();
            this.rowData = new Object[columnTotal];
            this.ranges = table.startRanges;

            BatchStatementSpec spec = table.schema;
            NameSpace parentSpace = spec.getNameSpace();
            this.persistHandle = spec.createHandle(session);

            // A one-column index definition; the same boolean array is passed for both
            // boolean-array arguments of IndexBuilder.
            int columns[] = { 3 };
            boolean values[] = new boolean[columns.length];
            ColumnType types[] = new ColumnType[columns.length];
            types[0] = ColumnType.INDEX_TYPE;

            NameSpace indexSpace = session.database.names.nameIndex("IDX", parentSpace, spec.indexNameSpec,
                    20);
            long nextId = session.database.persistenceTimer.getNextId();
            this.builder = new IndexBuilder(indexSpace, nextId, spec, columns, values, values, types, false, false,
                    false, false);

            int rowId = 0;
            while (source.read()) {
                // rowData has room for exactly the query's columns, so every mapped slot below
                // must be smaller than columnTotal.
                for (int i = 0; i < columnTotal; ++i) {
                    rowData[i] = source.getData(i);
                }

                // A fresh array per row, since the IndexRow keeps it; after construction
                // currentRow holds the last copied row until next or reset replaces it.
                currentRow = new Object[owner.table.getColumnCount()];
                for (int i = 0; i < owner.columnMap.length; ++i) {
                    int slot = owner.columnMap[i];
                    if (slot != NO_COLUMN) {
                        currentRow[i] = rowData[slot];
                    }
                }

                IndexRow indexRow = new IndexRow(spec, currentRow, rowId, this.persistHandle);
                builder.addIndexRow(session, persistHandle, indexRow);
                rowId++;
            }
        }

        @Override
        public Row fetchRecord() {
            return null;
        }

        @Override
        public Object[] fetchValues() {
            return null;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public void close() {

        }

        @Override
        public boolean fetchColumns(boolean[] picked) {
            return false;
        }

        @Override
        public void release() {
            if (this.reader != null) {
                this.reader.close();
            }
        }

        @Override
        public long getRowId() {
            return 0;
        }

        @Override
        public boolean isBeforeFirst() {
            return false;
        }

        @Override
        public boolean next() {
            if (this.beforeFirst) {
                this.beforeFirst = false;
                this.openSource();
            }

            while (true) {
                this.currentRecord = source.fetchRecord();
                if (this.currentRecord == null) {
                    this.source.release();
                    return false;
                }
                this.currentRow = currentRecord.values;
                ExpressionNode extra = ranges[0].otherCondition;
                if (extra == null || extra.test(session)) {
                    return true;
                }
            }
        }

        @Override
        public Row getRecord() {
            return this.currentRecord;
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
        }

        @Override
        public Object getRowKey() {
            return null;
        }

        @Override
        public void reset() {
            if (this.source != null) {
                this.source.release();
            }
            this.source = null;
            this.currentRow = owner.defaultRow;
            this.currentRecord = null;
            this.beforeFirst = true;
        }

        @Override
        public int getResultType() {
            return this.resultType;
        }

        /**
         * The builder's cursor covers the rows added in the constructor, filtered by the owner's
         * rowFilter.
         */
        protected void openSource() {
            source = this.builder.openCursor(session, persistHandle, owner.rowFilter);
        }

        @Override
        public void disableChecks() {
        }
    }

    /**
     * An inner class, so schema in next refers to the enclosing table's spec. It streams rows
     * straight from the reader, builds a new Row per accepted row with ids counted from 0, and
     * tests the first range's conditions unless checks are disabled.
     */
    class ReaderCursor implements Cursor {
        int resultType;
        Session session;
        Object[] currentRow;
        Row currentRecord;
        boolean beforeFirst;
        MaterializedTable owner;
        RowCursor reader;
        Object rowBuffer[];
        /**
         * The query's column count at construction; aggregate values are stored after these slots
         * in rowBuffer.
         */
        final int baseColumns;
        IndexRangeCondition[] ranges;
        long rowId;
        int aggregateCount;
        public boolean checkPredicates;

        private ReaderCursor(Session session, MaterializedTable table, RowCursor source) {
            this(session, table, source, 0);
        }

        private ReaderCursor(Session session, MaterializedTable table, RowCursor source, int aggregate) {
            this.resultType = table.resultType;
            this.session = session;
            this.owner = table;
            this.currentRow = table.defaultRow;
            this.beforeFirst = true;
            this.reader = source;
            this.baseColumns = table.query.getColumnCount();
            this.ranges = table.startRanges;
            this.aggregateCount = aggregate;
            this.checkPredicates = true;
        }

        /**
         * index counts from the first aggregate. For example, with 3 base columns, index 1 reads
         * rowBuffer[4]. It has values only after next has run on a cursor with aggregates.
         */
        public Object getAggregateValue(int index) {
            return rowBuffer[index + baseColumns];
        }

        @Override
        public Row fetchRecord() {
            return null;
        }

        @Override
        public Object[] fetchValues() {
            return null;
        }

        @Override
        public boolean hasNext() {
            return false;
        }

        @Override
        public void close() {

        }

        @Override
        public boolean fetchColumns(boolean[] picked) {
            return false;
        }

        @Override
        public void release() {
            if (this.reader != null) {
                this.reader.close();
            }
        }

        @Override
        public boolean isBeforeFirst() {
            return false;
        }

        @Override
        public boolean next() {
            while (this.reader.read()) {
                // Aggregate or versioned rows are copied into a buffer that is allocated once and
                // overwritten on each row, because applyRow and the aggregate slots work on that
                // buffer.
                boolean transformed = aggregateCount > 0 || owner.version != 0;
                if (transformed) {
                    if (rowBuffer == null) {
                        this.rowBuffer = new Object[baseColumns + aggregateCount];
                    }

                    for (int i = 0; i < baseColumns; ++i) {
                        rowBuffer[i] = reader.getData(i);
                    }
                }

                // For a limited query, each row read updates the spec's last modified time from
                // the reader.
                if (owner.query.limited) {
                    schema.setLastModifiedTime(reader.getLastModifiedTime());
                }

                // applyRow runs before the deleted-row check below, so versioned rows reach it
                // even when they are then skipped.
                if (owner.version != 0) {
                    schema.applyRow(session, rowBuffer);
                }

                if (owner.query.sorted && reader.isRowDeleted()) {
                    continue;
                }

                // Aggregated columns are read at the positions after the base columns, each with
                // its type from aggregateTypes. owner.aliases must have no more entries than
                // aggregateCount for the buffer to hold them.
                if (aggregateCount > 0) {
                    for (int i = 0; i < owner.aliases.length; ++i) {
                        rowBuffer[baseColumns + i] = reader.getDataForAggregatedColumn(baseColumns + i,
                                owner.aggregateTypes[i]);
                    }
                }

                // A new array per row, so values returned by an earlier getValues are not
                // overwritten by later rows.
                currentRow = new Object[owner.table.getColumnCount()];
                for (int i = 0; i < owner.columnMap.length; ++i) {
                    int slot = owner.columnMap[i];
                    if (slot != NO_COLUMN) {
                        if (transformed) {
                            currentRow[i] = rowBuffer[slot];
                        } else {
                            currentRow[i] = reader.getData(slot);
                        }
                    }
                }

                // The Row is built on the original spec, not on activeTable, and its id counts
                // rows produced by this cursor.
                currentRecord = new Row(owner.schema, currentRow);
                currentRecord.setRowId(rowId++);

                // With checks disabled, every row that survives the deleted-row check is returned.
                if (!checkPredicates) {
                    return true;
                }

                boolean fail = false;
                // otherCondition is tested first, then each start condition in order; null entries
                // are skipped, and the first failure drops the row and reads the next one.
                ExpressionNode extra = ranges[0].otherCondition;
                if (extra != null && !extra.test(session)) {
                    fail = true;
                }

                if (!fail) {
                    if (ranges[0].startConditions != null) {
                        for (ExpressionNode condition : ranges[0].startConditions) {
                            if (condition != null && !condition.test(session)) {
                                fail = true;
                                break;
                            }
                        }
                    }
                }

                if (!fail) {
                    return true;
                }
            }
            // The reader is not closed when it runs out; release does that.
            return false;
        }

        @Override
        public Row getRecord() {
            return this.currentRecord;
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

        }

        // table id in the upper 32 bits, row number added below it
        @Override
        public long getRowId() {
            // For example, table id 5 and row 7 give 5 * 4294967296 + 7 = 21474836487. The id
            // comes from activeTable at call time, so it changes after materialize swaps in a temp
            // table.
            return (currentRecord == null) ? 0 : ((((long) owner.activeTable.getId()) << 32) + currentRecord.getRowId());
        }

        @Override
        public Object getRowKey() {
            // Null before the first row; afterwards the row id is turned into a Long by
            // ValueConverter.internLong.
            return currentRecord == null ? null : ValueConverter.internLong(getRowId());
        }

        @Override
        public void reset() {
        }

        @Override
        public int getResultType() {
            return this.resultType;
        }

        /**
         * Only the range-condition tests in next are switched off; deleted-row skipping still
         * applies.
         */
        @Override
        public void disableChecks() {
            this.checkPredicates = false;
        }
    }
}
