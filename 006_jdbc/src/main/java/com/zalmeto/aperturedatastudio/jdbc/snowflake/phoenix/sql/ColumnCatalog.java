package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.core.TableCache;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.index.IndexScan;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

/**
 * A table of the data source registered in a database's schema (HSQLDB's Table in its
 * SchemaManager): found by name, with its columns by name or position. Its rows stay in the
 * source; none are kept on disk.
 */
public class ColumnCatalog extends BatchStatementSpec {

    public final Database database;
    private IndexScan primaryIndex;

    /** The cache of the table's rows (TableCache.DISABLED when the rows are not cached). */
    public TableCache cache = TableCache.DISABLED;
    /** The kind of the table (HSQLDB's TableBase types: 1 for a system table). */
    public final int type;
    /** A system table whose rows are filled: it is not filled again. */
    private boolean complete;

    public ColumnCatalog(Database database, DbTableMeta tableMeta) {
        super(tableMeta);
        this.database = database;
        this.type = 5;
    }

    /** A table of the engine's own, such as a system table; its columns are added after. */
    public ColumnCatalog(Database database, Names.NameSpace path, int type) {
        super(path, new ColumnInfo[0], new ColumnType[0], new int[0]);
        this.database = database;
        this.type = type;
    }

    public TableCache getCache() {
        return cache;
    }

    /** The schema of the table. */
    public Names.NameSpace getCatalog() {
        return path.schema;
    }

    /** The name of the table. */
    public Names.NameSpace getTable() {
        return path;
    }

    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    /** A row of the table with every column null. */
    public Object[] newRow() {
        return new Object[getColumnCount()];
    }

    /** Adds a row of values to the store. */
    public void writeRow(Session session, PersistHandle store, Object[] values) {
        insert(session, store, values);
    }

    public Names.NameSpace getName() {
        return path;
    }

    public ColumnInfo getColumn(int index) {
        return getColumnInfo(index);
    }

    /** The position of the column of the name, -1 when the table has none. */
    public int findColumn(String name) {
        ColumnInfo[] columns = getColumns();
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The name of the table, qualified by its schema's. */
    public Names.NameSpace getTableInfo() {
        return path;
    }

    /** The store of the rows the database keeps of the table, shared by the sessions. */
    public PersistHandle openHandle(Session session) {
        PersistHandle store = database.persistenceTimer.getStore(this);
        store.saveIndexes(session, new IndexScan[] {getIndex()});
        return store;
    }

    public PersistHandle openPersistHandle(Session session) {
        return openHandle(session);
    }

    public void insert(Session session, PersistHandle store, Object[] values) {
        store.addRow(session, store.createRow(session, values, false));
    }

    public void insertRow(Session session, PersistHandle store, Object[] values) {
        insert(session, store, values);
    }

    /**
     * The table's primary index: on the source table's unique columns, or on all columns when it
     * has none.
     */
    public synchronized IndexScan getIndex() {
        if (primaryIndex == null) {
            Column[] unique = tableMeta.getUniqueColumns();
            int[] columns;
            if (unique != null && unique.length > 0) {
                columns = new int[unique.length];
                for (int i = 0; i < unique.length; i++) {
                    columns[i] = unique[i].getColumnIndex();
                }
            } else {
                columns = new int[getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = i;
                }
            }
            ColumnType[] types = new ColumnType[columns.length];
            for (int i = 0; i < columns.length; i++) {
                types[i] = getColumnInfo(columns[i]).getType();
            }
            primaryIndex = new IndexScan(path, database.persistenceTimer.getNextId(), this, columns, null, null,
                types, true, unique != null && unique.length > 0, false, true);
        }
        return primaryIndex;
    }

    /** The table's rows are the source's: the engine keeps none on disk. */
    public boolean isDiskBased() {
        return false;
    }
}
