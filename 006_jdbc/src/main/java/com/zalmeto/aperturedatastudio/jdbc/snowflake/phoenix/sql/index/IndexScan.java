package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.index;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Catalog;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Names;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Row;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.CursorSource;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.persist.PersistHandle;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An index of a table (HSQLDB's Index): its key columns with their types, sort directions and
 * null ordering, and whether it is the primary key or unique. The rows are kept by the table's
 * store; the index orders them by its key, and finds those with a given key.
 */
public class IndexScan implements Comparator<Row> {

    public static final IndexScan[] EMPTY_ARRAY = new IndexScan[0];

    private final Names.NameSpace name;
    private final long id;
    private final Object table;
    private final int[] columns;
    private final boolean[] descending;
    private final boolean[] nullsFirst;
    private final ColumnType[] types;
    private final boolean primaryKey;
    private final boolean unique;
    private final boolean constraint;
    private final boolean forward;
    private int position;

    public IndexScan(Names.NameSpace name, long id, Object table, int[] columns, boolean[] descending,
            boolean[] nullsFirst, ColumnType[] types, boolean primaryKey, boolean unique, boolean constraint,
            boolean forward) {
        this.name = name;
        this.id = id;
        this.table = table;
        this.columns = columns;
        this.descending = descending == null ? new boolean[columns.length] : descending;
        this.nullsFirst = nullsFirst == null ? new boolean[columns.length] : nullsFirst;
        this.types = types;
        this.primaryKey = primaryKey;
        this.unique = unique;
        this.constraint = constraint;
        this.forward = forward;
    }

    public Names.NameSpace getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    /** The name of the table the index belongs to. */
    public Names.NameSpace getTable() {
        return table instanceof Catalog ? ((Catalog) table).path : name;
    }

    public int[] getColumns() {
        return columns;
    }

    public int[] getColumnIndexes() {
        return columns;
    }

    public int getColumnCount() {
        return columns.length;
    }

    public boolean isUniqueIndex() {
        return unique;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** The order of the index among the table's: primary key, then unique constraints, then others. */
    public int getSortPosition() {
        return primaryKey ? 0 : constraint || unique ? 1 : 2;
    }

    /** Orders rows by the key columns, each by its type, direction and null ordering. */
    @Override
    public int compare(Row a, Row b) {
        return compareKeys(a.values, b.values);
    }

    int compareKeys(Object[] a, Object[] b) {
        for (int k = 0; k < columns.length; k++) {
            int i = columns[k];
            Object x = a[i];
            Object y = b[i];
            int c;
            if (x == null || y == null) {
                c = x == y ? 0 : (x == null) == nullsFirst[k] ? -1 : 1;
            } else {
                ColumnType type = types != null && k < types.length && types[k] != null ? types[k] : ColumnType.UNTYPED;
                c = type.compareValues(null, x, y);
                if (descending[k]) {
                    c = -c;
                }
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    /** The store's rows in the order of the index. */
    List<Row> ordered(PersistHandle store) {
        List<Row> rows = new ArrayList<Row>(store.getRows());
        Collections.sort(rows, forward ? this : Collections.reverseOrder(this));
        return rows;
    }

    /** A cursor over the store's rows in index order, from the given row on. */
    public CursorSource open(Session session, PersistHandle store, int start) {
        List<Row> rows = ordered(store);
        return new CursorSource(rows.subList(Math.min(start, rows.size()), rows.size()));
    }

    /**
     * A cursor over the store's rows in index order (HSQLDB's firstRow); with a column map, rows
     * equal to the one before on the mapped columns are skipped.
     */
    public CursorSource openCursor(Session session, PersistHandle store, boolean[] map) {
        List<Row> rows = ordered(store);
        if (map != null) {
            List<Row> distinct = new ArrayList<Row>();
            for (Row r : rows) {
                if (distinct.isEmpty() || !sameOn(map, distinct.get(distinct.size() - 1).values, r.values)) {
                    distinct.add(r);
                }
            }
            rows = distinct;
        }
        return new CursorSource(rows);
    }

    private static boolean sameOn(boolean[] map, Object[] a, Object[] b) {
        for (int i = 0; i < map.length && i < a.length; i++) {
            if (map[i] && !java.util.Objects.equals(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }

    public CursorSource navigate(PersistHandle store) {
        return new CursorSource(ordered(store));
    }

    /** A cursor over the store's rows whose key columns equal those of the given row. */
    public CursorSource find(Session session, PersistHandle store, Object[] row) {
        List<Row> matches = new ArrayList<Row>();
        for (Row r : ordered(store)) {
            if (compareKeys(r.values, row) == 0) {
                matches.add(r);
            }
        }
        return new CursorSource(matches);
    }

    /** Whether the store holds no two rows with the same key without nulls, as a unique index requires. */
    public boolean isValid(PersistHandle store) {
        if (!unique || columns.length == 0) {
            return true;
        }
        List<Row> rows = ordered(store);
        for (int i = 1; i < rows.size(); i++) {
            if (compare(rows.get(i - 1), rows.get(i)) == 0 && !hasNullKey(rows.get(i).values)) {
                return false;
            }
        }
        return true;
    }

    private boolean hasNullKey(Object[] values) {
        for (int i : columns) {
            if (values[i] == null) {
                return true;
            }
        }
        return false;
    }
}
