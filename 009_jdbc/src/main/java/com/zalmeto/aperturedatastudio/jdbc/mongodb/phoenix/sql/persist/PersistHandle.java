package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.CachedRow;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.Row;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.TableSchema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index.Index;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A session's rows of one table, held in memory (HSQLDB's PersistentStore for memory tables):
 * the rows in the order of each of the table's indexes.
 */
public class PersistHandle {

    private final TableSchema table;
    private Index[] indexes;
    private final Map<Index, List<Row>> orders = new IdentityHashMap<>();
    private long nextPosition;

    public PersistHandle(TableSchema table) {
        this.table = table;
        this.indexes = table.getIndexes();
    }

    /** The store's rows in the order of the index. */
    public List<Row> getOrder(Index index) {
        return orders.computeIfAbsent(index, i -> new ArrayList<>());
    }

    /** A new row of the table holding the values; it is in no index until indexRow. */
    public Row createRow(SqlSession session, Object[] data, boolean transactional) {
        return new CachedRow(table, data, nextPosition++, this);
    }

    /** Adds the row to every index of the table. */
    public void indexRow(SqlSession session, Row row) {
        for (int i = 0; i < indexes.length; i++) {
            try {
                indexes[i].insert(session, this, row);
            } catch (RuntimeException e) {
                for (int j = 0; j < i; j++) {
                    getOrder(indexes[j]).remove(row);
                }
                throw e;
            }
        }
    }

    public void insert(SqlSession session, Row row) {
        indexRow(session, row);
    }

    /** Removes the row from every index: the row is deleted from the store. */
    public void writeRow(SqlSession session, Row row) {
        for (Index index : indexes) {
            getOrder(index).remove(row);
        }
    }

    /** Takes the table's new set of indexes, ordering the stored rows by each new one. */
    public void updateIndexes(SqlSession session, Index[] newIndexes) {
        List<Row> rows = indexes.length == 0 ? new ArrayList<>() : new ArrayList<>(getOrder(indexes[0]));
        Map<Index, List<Row>> kept = new IdentityHashMap<>();
        for (Index index : newIndexes) {
            if (orders.containsKey(index)) {
                kept.put(index, orders.get(index));
            }
        }
        orders.clear();
        orders.putAll(kept);
        for (Index index : newIndexes) {
            if (!kept.containsKey(index)) {
                for (Row row : rows) {
                    index.insert(session, this, row);
                }
            }
        }
        this.indexes = newIndexes;
    }

    public void removeAll() {
        orders.clear();
    }

    public int getRowCount() {
        return indexes.length == 0 ? 0 : getOrder(indexes[0]).size();
    }
}
