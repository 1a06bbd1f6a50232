package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.index;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ColumnRef;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.Row;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.TableSchema;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.error.ErrorFactory;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.IndexNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowIterator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowLookup;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.BinaryData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimeValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.TimestampValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * An index that keeps a store's rows sorted by its key columns (HSQLDB's IndexAVL, as a sorted
 * list per store). Nulls sort first; a descending column reverses its order.
 */
public class SortedIndex implements IndexHelper {

    private final ColumnRef name;
    private final long id;
    private final TableSchema table;
    private final int[] columns;
    private final boolean[] descending;
    private final SqlTypes[] types;
    private final boolean primaryKey;
    private final boolean unique;
    private int ordinal;

    public SortedIndex(ColumnRef name, long id, TableSchema table, int[] columns, boolean[] descending,
                       boolean[] nullsLast, SqlTypes[] types, boolean primaryKey, boolean unique,
                       boolean constraint, boolean forward) {
        this.name = name;
        this.id = id;
        this.table = table;
        this.columns = columns;
        this.descending = descending;
        this.types = types;
        this.primaryKey = primaryKey;
        this.unique = unique;
    }

    @Override
    public ColumnRef getName() {
        return name;
    }

    @Override
    public int[] getColumnIds() {
        return columns;
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public boolean isUnique() {
        return unique;
    }

    @Override
    public int getSortKey() {
        return primaryKey ? 0 : (int) Math.min(Integer.MAX_VALUE, 1 + id);
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    @Override
    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /** The values of a key, in column order, compared with the values of rows. */
    int compareKey(Object[] key, int keyLength, Object[] row) {
        for (int i = 0; i < keyLength; i++) {
            int c = compareValues(key[i], row[columns[i]]);
            if (c != 0) {
                return descending != null && descending[i] ? -c : c;
            }
        }
        return 0;
    }

    int compareRows(Object[] a, Object[] b) {
        for (int i = 0; i < columns.length; i++) {
            int c = compareValues(a[columns[i]], b[columns[i]]);
            if (c != 0) {
                return descending != null && descending[i] ? -c : c;
            }
        }
        return 0;
    }

    /** Compares two values of one column: nulls first, then by value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareValues(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
            return toDecimal((Number) a).compareTo(toDecimal((Number) b));
        }
        if (a instanceof TimestampValue && b instanceof TimestampValue) {
            TimestampValue x = (TimestampValue) a;
            TimestampValue y = (TimestampValue) b;
            int c = Long.compare(x.getSeconds() - x.getZone(), y.getSeconds() - y.getZone());
            return c != 0 ? c : Integer.compare(x.getNanos(), y.getNanos());
        }
        if (a instanceof TimeValue && b instanceof TimeValue) {
            TimeValue x = (TimeValue) a;
            TimeValue y = (TimeValue) b;
            int c = Long.compare(x.getSeconds(), y.getSeconds());
            return c != 0 ? c : Integer.compare(x.getNanos(), y.getNanos());
        }
        if (a instanceof BinaryData && b instanceof BinaryData) {
            byte[] x = ((BinaryData) a).getBytes();
            byte[] y = ((BinaryData) b).getBytes();
            for (int i = 0; i < x.length && i < y.length; i++) {
                int c = Integer.compare(x[i] & 0xFF, y[i] & 0xFF);
                if (c != 0) {
                    return c;
                }
            }
            return Integer.compare(x.length, y.length);
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static BigDecimal toDecimal(Number n) {
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof Double || n instanceof Float) {
            return BigDecimal.valueOf(n.doubleValue());
        }
        return BigDecimal.valueOf(n.longValue());
    }

    /** The position of the first row of the list whose key is not below the key. */
    private int lowerBound(List<Row> rows, Object[] key, int keyLength) {
        int lo = 0;
        int hi = rows.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (compareKey(key, keyLength, rows.get(mid).data) > 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    @Override
    public void insert(SqlSession session, PersistHandle store, Row row) {
        List<Row> rows = store.getOrder(this);
        int lo = 0;
        int hi = rows.size();
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            int c = compareRows(row.data, rows.get(mid).data);
            if (c == 0 && unique && columns.length > 0 && !hasNullKey(row.data)) {
                throw ErrorFactory.error(104, table == null ? null : String.valueOf(name));
            }
            if (c >= 0) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        rows.add(lo, row);
    }

    /** Whether any index column of the row is null; such rows never clash on a unique index. */
    private boolean hasNullKey(Object[] data) {
        for (int column : columns) {
            if (data[column] == null) {
                return true;
            }
        }
        return false;
    }

    /** Removes the row from the index's order in the store. */
    public void delete(PersistHandle store, Row row) {
        store.getOrder(this).remove(row);
    }

    @Override
    public RowLookup find(SqlSession session, PersistHandle store, Object[] values) {
        List<Row> rows = store.getOrder(this);
        int keyLength = Math.min(values.length, columns.length);
        int start = lowerBound(rows, values, keyLength);
        return new RowLookup() {
            int next = start;

            @Override
            public boolean hasNext() {
                return next < rows.size() && compareKey(values, keyLength, rows.get(next).data) == 0;
            }

            @Override
            public Row nextRow() {
                return hasNext() ? rows.get(next++) : null;
            }
        };
    }

    @Override
    public RowLookup findRow(SqlSession session, PersistHandle store, Object[] values) {
        return find(session, store, keyOf(values));
    }

    @Override
    public RowLookup lookup(SqlSession session, PersistHandle store, Object[] values) {
        return find(session, store, keyOf(values));
    }

    /** The key of a full row: its values of the index columns. */
    private Object[] keyOf(Object[] row) {
        Object[] key = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            key[i] = columns[i] < row.length ? row[columns[i]] : null;
        }
        return key;
    }

    @Override
    public RowIterator firstRow(SqlSession session, PersistHandle store, Object[] key) {
        List<Row> rows = store.getOrder(this);
        int start = key == null ? 0 : lowerBound(rows, key, Math.min(key.length, columns.length));
        return new RowIterator() {
            int next = start;

            @Override
            public Row getNextRow() {
                return next < rows.size() ? rows.get(next++) : null;
            }

            @Override
            public void release() {
                next = rows.size();
            }
        };
    }

    @Override
    public IndexNavigator openNavigator(SqlSession session, PersistHandle store, int offset) {
        IndexNavigator navigator = new IndexNavigator();
        List<Row> rows = store.getOrder(this);
        for (int i = Math.max(0, offset); i < rows.size(); i++) {
            navigator.add(rows.get(i).data);
        }
        return navigator;
    }

    @Override
    public IndexNavigator navigate(PersistHandle store) {
        return openNavigator(null, store, 0);
    }

    @Override
    public boolean isEmpty(PersistHandle store) {
        return store.getOrder(this).isEmpty();
    }
}
