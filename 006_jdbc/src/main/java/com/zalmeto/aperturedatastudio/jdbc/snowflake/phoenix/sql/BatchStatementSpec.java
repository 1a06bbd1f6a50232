package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.RowCursor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryNode;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.Navigator;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.index.IndexScan;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A table statements read and write rows of (HSQLDB's Table): the source table's metadata, under
 * the names the statements read it by, its column types, the columns of its primary index, and
 * the store of the rows it holds.
 */
public class BatchStatementSpec extends Catalog implements StatementSpec {

    /** Object kind of an index (HSQLDB's SchemaObject.INDEX). */
    static final int INDEX = 20;

    public final DbTableMeta table;
    public final DbTableMeta metaTable;
    public final DbTableMeta tableMetadata;
    public int columnCount;
    public ColumnType[] columnTypes;
    /** The columns of the primary index. */
    public int[] indexMap;
    /** The positions of the columns that identify a row (the source table's unique columns). */
    public final int[] keyColumns;
    /** The name the table's indexes are named after. */
    public final Names.NameSpace indexNameSpec;
    /** The rows the table holds. */
    public PersistHandle persistHandle;
    /** The server time the cached rows of the table were last refreshed to, 0 when unknown. */
    public long refreshTimestamp;
    private static final AtomicInteger IDS = new AtomicInteger();

    private final int id = IDS.incrementAndGet();
    /** When the rows of the table last changed in the data source. */
    private long lastModifiedTime;
    private IndexScan primaryIndex;

    public BatchStatementSpec(DbTableMeta tableMeta) {
        super(tableMeta);
        this.table = tableMeta;
        this.metaTable = tableMeta;
        this.tableMetadata = tableMeta;
        this.columnCount = getColumnCount();
        this.columnTypes = typesOf(getColumns());
        this.indexMap = new int[0];
        this.indexNameSpec = path;
        Column[] unique = tableMeta.getUniqueColumns();
        this.keyColumns = new int[unique == null ? 0 : unique.length];
        for (int i = 0; i < keyColumns.length; i++) {
            keyColumns[i] = unique[i].getColumnIndex();
        }
    }

    /** A table of the engine's own with the given columns, its primary index on indexMap. */
    protected BatchStatementSpec(Names.NameSpace path, ColumnInfo[] columns, ColumnType[] types, int[] indexMap) {
        super(path, columns);
        this.table = null;
        this.metaTable = null;
        this.tableMetadata = null;
        this.columnCount = columns.length;
        this.columnTypes = types;
        this.indexMap = indexMap;
        this.indexNameSpec = path;
        this.keyColumns = indexMap;
    }

    private static ColumnType[] typesOf(ColumnInfo[] columns) {
        ColumnType[] types = new ColumnType[columns.length];
        for (int i = 0; i < columns.length; i++) {
            types[i] = columns[i].getType();
        }
        return types;
    }

    public Names.NameSpace getNameSpace() {
        return path;
    }

    /** The table's name qualified by its schema's, which identifies it in the database. */
    public String getIdentifier() {
        return path.qualifiedName;
    }

    /** The id of the table, which names it in the high 32 bits of its rows' ids. */
    public int getId() {
        return id;
    }

    public void setLastModifiedTime(long time) {
        lastModifiedTime = time;
    }

    /** The index on the primary index columns, made when first asked for. */
    public synchronized IndexScan getPrimaryIndex() {
        if (primaryIndex == null) {
            ColumnType[] types = new ColumnType[indexMap.length];
            for (int i = 0; i < indexMap.length; i++) {
                types[i] = columnTypes[indexMap[i]];
            }
            primaryIndex = new IndexScan(new Names.NameSpace("PK", false, INDEX, path), 0L, this, indexMap, null, null,
                types, true, indexMap.length > 0, false, true);
        }
        return primaryIndex;
    }

    /** A new store of rows for the table in the session, kept while the statement runs. */
    public PersistHandle createHandle(Session session) {
        persistHandle = session.resultSetManager.createPersistHandle(this, false);
        persistHandle.saveIndexes(session, new IndexScan[] {getPrimaryIndex()});
        return persistHandle;
    }

    /** Adds a row of values to the table's rows. */
    public void applyRow(Session session, Object[] values) {
        if (persistHandle == null) {
            createHandle(session);
        }
        persistHandle.addRow(session, persistHandle.createRow(session, values, false));
    }

    @Override
    public void addColumn(ColumnInfo column) {
        super.addColumn(column);
        columnCount = getColumnCount();
        columnTypes = typesOf(getColumns());
    }

    /** A table of the source takes the changes of a parameter batch in one request. */
    @Override
    public boolean isBatchable() {
        return tableMeta != null;
    }

    @Override
    public ColumnType[] getColumnTypes() {
        return columnTypes;
    }

    @Override
    public Object[] newRow(Session session) {
        return new Object[columnCount];
    }

    /** The source table the statement changes. */
    public DbTableMeta getTargetTable() {
        return tableMeta;
    }

    /** The source columns at the given positions. */
    public Column[] getColumnsFor(int[] columnIndexes) {
        Column[] columns = new Column[columnIndexes.length];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = tableMeta.getColumn(columnIndexes[i]);
        }
        return columns;
    }

    /** Sends the changed rows to the table's source. */
    public void applyResults(Session session, ResultBatch batch) {
        session.getStoreFor(tableMeta).changeRows(batch);
    }

    /**
     * Sends the rows of the navigator with their new values in the given columns to the source,
     * each identified by its key columns; returns the rows changed (those the source reports no
     * error for).
     */
    public int executeWith(Session session, Navigator navigator, ParameterBatch parameterBatch, int[] columnIndexes) {
        int size = navigator.getSize();
        if (size == 0) {
            return 0;
        }
        ResultBatch batch = new ResultBatch(ResultBatch.KIND_UPDATE, tableMeta, getColumnsFor(columnIndexes), null,
            null, size);
        for (int r = 0; r < size; r++) {
            Object[] old = navigator.getRow(r).values;
            Object[] key = new Object[keyColumns.length];
            for (int i = 0; i < key.length; i++) {
                key[i] = old[keyColumns[i]];
            }
            batch.addJoinedRow(key, navigator.getNewData(r));
        }
        applyResults(session, batch);
        return size - batch.getErrorCount();
    }

    /** The rows written to the store are the table's now, as of this time. */
    public void flush(PersistHandle store) {
        persistHandle = store;
        refreshTimestamp = System.currentTimeMillis();
    }

    /**
     * Drops the rows held whose keys the source reports deleted since the given server time
     * (rows of the query's condition); each deleted row comes as its unique columns' values.
     */
    public void purgeSince(Session session, QueryNode condition, long since) {
        if (persistHandle == null) {
            return;
        }
        Column[] unique = tableMeta.getUniqueColumns();
        RowCursor deleted = session.getStoreFor(tableMeta).getCacheDeletedRows(tableMeta, condition, since);
        try {
            while (deleted.read()) {
                for (Row row : new java.util.ArrayList<Row>(persistHandle.getRows())) {
                    boolean same = true;
                    for (int i = 0; i < unique.length && same; i++) {
                        same = java.util.Objects.equals(row.values[unique[i].getColumnIndex()], deleted.getData(i));
                    }
                    if (same) {
                        persistHandle.removeRow(row);
                    }
                }
            }
        } finally {
            deleted.close();
        }
    }

    /** Removes the rows the database keeps of the table. */
    public void clear(Session session) {
        session.database.persistenceTimer.getStore(this).removeAll();
    }

    /** The statement is done with the table: the rows it held for the statement go. */
    public void release() {
        if (persistHandle != null) {
            persistHandle.removeAll();
            persistHandle = null;
        }
    }
}
