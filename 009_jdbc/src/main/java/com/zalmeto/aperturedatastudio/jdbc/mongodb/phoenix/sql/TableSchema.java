/*
 * Keeps a table's column definitions, key column ids and its index list in sort-key order, and
 * derives key information from those indexes. addIndex and dropIndex change the list, renumber
 * each index's ordinal to match its position, pass the list to the attached store if there is one,
 * and call updatePrimaryKey. updatePrimaryKey rebuilds the per-column index lookup, the preferred
 * unique key columns and the primary index. The public constructor starts the list with an index
 * that has no key columns. getStore uses the attached store or asks the session's store factory
 * for one.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.Index;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.lib.ArrayUtil;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.IndexNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;

public class TableSchema {
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    public static final int KIND_7 = 7;
    public static final int KIND_8 = 8;
    public static final int KIND_9 = 9;
    public static final int KIND_10 = 10;
    public static final int KIND_11 = 11;
    public static final int KIND_12 = 12;
    public static final int KIND_13 = 13;
    public static final int KIND_14 = 14;
    public static final int KIND_20 = 20;
    public static final int KIND_21 = 21;
    public static final int KIND_22 = 22;
    public static final int KIND_23 = 23;
    public static final int KIND_24 = 24;

    /**
     * When null, getStore obtains a store from the session each time, and index changes are not
     * pushed to any store.
     */
    public PersistHandle store;
    public int type;
    public long timestamp;
    int state;
    /**
     * Empty after the public constructor; only a schema built with the no-argument constructor and
     * not filled leaves it null, which buildIndex rejects.
     */
    int[] keyColumnIds;
    SqlTypes[] defaultTypes;
    int[] sortOrder;
    Index[] indexes;
    public Catalog session;
    /**
     * Set by updatePrimaryKey; null when no index with key columns is unique.
     */
    int[] uniqueKeyColumns;
    boolean hasFullKey;
    /**
     * For each column, the position of the index whose first key column it is, preferring the
     * index with more columns; -1 when there is none.
     */
    int[] indexByColumn;
    Index primaryIndex;
    Index fallbackIndex;
    /**
     * Until this is set, updatePrimaryKey returns at once and none of the derived key fields are
     * computed.
     */
    boolean[] columnNotNull;
    SqlTypes[] columnDefs;
    protected int columnCount;
    int tableId;
    protected boolean enabled;
    protected boolean hidden;
    protected boolean buffered;
    protected boolean external;
    boolean shared;
    protected boolean scoped;
    public boolean active;
    protected boolean tracked;
    protected boolean extended;
    private boolean autoCommit;
    boolean dirty;

    TableSchema() {
        state = 7;
        autoCommit = true;
    }

    public TableSchema(SqlSession sqlSession, Catalog session, int type, int tableId, SqlTypes[] columnDefs) {
        state = 7;
        autoCommit = true;
        this.tableId = tableId;
        this.type = type;
        active = true;
        timestamp = session.clock.now();
        this.session = session;
        this.columnDefs = columnDefs;
        columnCount = columnDefs.length;
        keyColumnIds = new int[0];
        defaultTypes = SqlTypes.EMPTY;
        indexes = Index.EMPTY;
        createIndex(keyColumnIds, defaultTypes, null);
    }

    public TableSchema copy() {
        // The new schema refers to the same column, key, type and index arrays; it gets a fresh
        // timestamp, but store, columnNotNull and the derived key fields stay unset.
        TableSchema schema = new TableSchema();
        schema.tableId = tableId;
        schema.type = type;
        schema.active = active;
        schema.timestamp = session.clock.now();
        schema.session = session;
        schema.columnDefs = columnDefs;
        schema.columnCount = columnCount;
        schema.keyColumnIds = keyColumnIds;
        schema.defaultTypes = defaultTypes;
        schema.indexes = indexes;
        return schema;
    }

    public final int getTableId() {
        return tableId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getState() {
        return state;
    }

    public void setState(int newState) {
        state = newState;
    }

    int getKind() {
        return KIND_0;
    }

    public final boolean isTemporary() {
        return type == KIND_23;
    }

    public final IndexNavigator openNavigator(SqlSession sqlSession) {
        PersistHandle handle = getStore(sqlSession);
        return getPrimaryIndex().openNavigator(sqlSession, handle, 0);
    }

    public final IndexNavigator navigate(PersistHandle handle) {
        return getPrimaryIndex().navigate(handle);
    }

    public final int getIndexCount() {
        return indexes.length;
    }

    public final Index getPrimaryIndex() {
        // Null only when the index list is empty.
        return indexes.length > 0 ? indexes[0] : null;
    }

    public final SqlTypes[] getDefaultTypes() {
        return defaultTypes;
    }

    public final boolean hasKeyColumns() {
        return keyColumnIds.length != 0;
    }

    public int[] getKeyColumns() {
        return keyColumnIds;
    }

    public final SqlTypes[] getColumnDefs() {
        return columnDefs;
    }

    public Index getFallbackIndex() {
        return fallbackIndex;
    }

    public final Index getIndex(int i) {
        return indexes[i];
    }

    public final Index[] getIndexes() {
        return indexes;
    }

    public final boolean[] newColumnFlags() {
        return new boolean[getColumnCount()];
    }

    public int getColumnCount() {
        return columnCount;
    }

    public final int getColumnDefCount() {
        return columnDefs.length;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean commit) {
        autoCommit = commit;
    }

    // Recomputes the per-column best index and the preferred unique key columns.
    public final void updatePrimaryKey() {
        // Example: indexes at 0 (no columns), 1 (unique on a,b, both not null) and 2 (unique on c,
        // not null) first pick {a,b}, then {c} because it is fully not-null with fewer columns;
        // the result is uniqueKeyColumns {c} and hasFullKey true.
        int[] candidateColumns = null;
        int candidateColumnCount = 0;
        boolean hasPk = false;
        int candidateUniqueCount = 0;
        if (columnNotNull == null) {
            return;
        }
        primaryIndex = null;
        indexByColumn = new int[columnDefs.length];
        ArrayUtil.fill(indexByColumn, -1);
        for (int idx = 0; idx < indexes.length; idx++) {
            Index index = indexes[idx];
            int[] columnIds = index.getColumnIds();
            int columnCount = index.getColumnCount();
            if (columnCount == 0) {
                continue;
            }
            boolean isPKIndex = (idx == 0);
            if (isPKIndex) {
                hasPk = true;
            }
            // A column keeps the index for which it is the first key column, replaced only by one
            // with more key columns.
            if (indexByColumn[columnIds[0]] == -1) {
                indexByColumn[columnIds[0]] = idx;
            } else if (columnCount > indexes[indexByColumn[columnIds[0]]].getColumnIds().length) {
                indexByColumn[columnIds[0]] = idx;
            }
            if (!index.isUnique()) {
                if (primaryIndex == null) {
                    primaryIndex = index;
                }
                continue;
            }
            int uniqueCount = 0;
            for (int i = 0; i < columnCount; i++) {
                if (columnNotNull[columnIds[i]]) {
                    uniqueCount++;
                }
            }
            if (primaryIndex != null) {
                primaryIndex = index;
            }
            // A unique index whose columns are all not-null replaces the candidate when there is
            // none, when the candidate is only partly not-null, or when it has fewer columns;
            // partly not-null indexes compete only while no full key has been found.
            if (uniqueCount == columnCount) {
                if (candidateColumns == null || candidateColumnCount != candidateUniqueCount || columnCount < candidateColumnCount) {
                    candidateColumns = columnIds;
                    candidateColumnCount = columnCount;
                    candidateUniqueCount = columnCount;
                    hasPk = true;
                }
            } else if (!hasPk && (candidateColumns == null || columnCount < candidateColumnCount || uniqueCount > candidateUniqueCount)) {
                candidateColumns = columnIds;
                candidateColumnCount = columnCount;
                candidateUniqueCount = uniqueCount;
            }
        }
        // The candidate is trimmed only when the index's column count is shorter than its column
        // id array.
        if (candidateColumns != null && candidateColumnCount != candidateColumns.length) {
            uniqueKeyColumns = ArrayUtil.copyRange(candidateColumns, 0, candidateColumnCount);
        } else {
            uniqueKeyColumns = candidateColumns;
        }
        hasFullKey = hasPk;
        // A position-0 index with key columns always becomes primaryIndex, overriding the choice
        // made in the loop.
        if (indexes[0].getColumnCount() > 0) {
            primaryIndex = indexes[0];
        }
    }

    public boolean[] getColumnFlags() {
        return columnNotNull;
    }

    public final void createIndex(int[] columnIds, SqlTypes[] keyTypes, ColumnRef resultSpec) {
        long timestamp = session.clock.now();
        Index index = session.indexFactory.create(resultSpec, timestamp, this, columnIds, null, null, keyTypes, true, columnIds.length > 0, columnIds.length > 0, false);
        try {
            addIndex(null, index);
        } catch (SqlException ignored) {
        }
    }

    public final Index createAndRegisterIndex(SqlSession sqlSession, ColumnRef resultSpec, int[] keyColumnIds, boolean[] directions, boolean[] unique, boolean ascending, boolean primary, boolean register) {
        Index index = buildIndex(resultSpec, keyColumnIds, directions, unique, ascending, primary, register);
        addIndex(sqlSession, index);
        return index;
    }

    final Index buildIndex(ColumnRef resultSpec, int[] keyColumnIds, boolean[] directions, boolean[] unique, boolean ascending, boolean primary, boolean register) {
        if (this.keyColumnIds == null) {
            // Only a schema left without key columns reaches this, and it raises runtime error
            // 201.
            throw ErrorFactory.runtimeError(201, "createIndex");
        }
        int length = keyColumnIds.length;
        int[] columnIds = new int[length];
        SqlTypes[] keyTypes = new SqlTypes[length];
        for (int i = 0; i < length; i++) {
            columnIds[i] = keyColumnIds[i];
            // Key types come from columnDefs by column id, so every id must be a valid column
            // position.
            keyTypes[i] = columnDefs[columnIds[i]];
        }
        long timestamp = session.clock.now();
        return session.indexFactory.create(resultSpec, timestamp, this, columnIds, directions, unique, keyTypes, false, ascending, primary, register);
    }

    public void dropIndex(SqlSession sqlSession, int i) {
        // Removes the entry at position i, then renumbers so that each ordinal again equals its
        // position; addIndex's rollback depends on that match.
        indexes = (Index[]) ArrayUtil.resize(indexes, null, i, -1);
        for (int idx = 0; idx < indexes.length; idx++) {
            indexes[idx].setOrdinal(idx);
        }
        updatePrimaryKey();
        if (store != null) {
            store.updateIndexes(sqlSession, indexes);
        }
    }

    // Inserts the index in sort-key order; rolls back the insertion if the store rejects it.
    final void addIndex(SqlSession sqlSession, Index index) {
        int position = 0;
        // Stops at the first index with a larger sort key, so equal keys go after existing ones;
        // with sort keys {1,3,3,5}, a new key 3 goes in at position 3.
        while (position < indexes.length) {
            Index existing = indexes[position];
            if (index.getSortKey() - existing.getSortKey() < 0) {
                break;
            }
            position++;
        }
        indexes = (Index[]) ArrayUtil.resize(indexes, index, position, 1);
        for (int idx = 0; idx < indexes.length; idx++) {
            indexes[idx].setOrdinal(idx);
        }
        if (store != null) {
            try {
                store.updateIndexes(sqlSession, indexes);
            } catch (SqlException ex) {
                // If the store rejects the list, the new index is removed by its ordinal and the
                // ordinals are renumbered before the exception is rethrown, so updatePrimaryKey
                // does not run.
                indexes = (Index[]) ArrayUtil.resize(indexes, null, index.getOrdinal(), -1);
                for (int idx = 0; idx < indexes.length; idx++) {
                    indexes[idx].setOrdinal(idx);
                }
                throw ex;
            }
        }
        updatePrimaryKey();
    }

    final void refreshKeys(int i) {
        // The argument is ignored; the keys are always recomputed from the whole index list.
        updatePrimaryKey();
    }

    public final void setIndexes(Index[] indexes) {
        // The array is taken as given: ordinals are not renumbered, the store is not updated and
        // the keys are not recomputed.
        this.indexes = indexes;
    }

    public final Object[] newRowBuffer() {
        return new Object[getColumnDefCount()];
    }

    public final Index createIndexFor(SqlSession sqlSession, ColumnRef resultSpec, int[] keyColumnIds, boolean[] dirs, boolean[] unique, boolean ascending, boolean primary, boolean register) {
        return createAndRegisterIndex(sqlSession, resultSpec, keyColumnIds, dirs, unique, ascending, primary, register);
    }

    public void clearData(SqlSession sqlSession) {
        getStore(sqlSession).removeAll();
    }

    public void clearStore(PersistHandle handle) {
        handle.removeAll();
    }

    public final boolean isEmpty(SqlSession sqlSession) {
        // A schema with no indexes is reported empty without touching any store; otherwise the
        // answer comes from the index at position 0.
        if (getIndexCount() == 0) {
            return true;
        }
        PersistHandle handle = getStore(sqlSession);
        return getIndex(0).isEmpty(handle);
    }

    // Uses the attached store if present, otherwise one supplied by the session.
    public PersistHandle getStore(SqlSession sqlSession) {
        // A store obtained from the factory is not saved in the store field, so the field stays
        // null.
        return (store == null) ? sqlSession.statements.storeFactory.create(this) : store;
    }
}
