/*
 * Holds a result's column descriptors in a growable array that callers address 1-based, with
 * cached counts and name lookups built on top. Counts of plain, derived, key and auto-increment
 * columns are computed lazily and stay valid until addColumn, reset, markKeyColumns or
 * invalidateCounts clears countsValid. Lookups by name try column labels first and then column
 * names, both case-insensitively, and cache each hit. reset empties the list but keeps the array
 * for reuse.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.base;

import java.util.HashMap;

public class ColumnList {

    private static String footprint = "$Revision$";

    /**
     * Backing array in which only the first columnCount slots are live; the rest is spare
     * capacity.
     */
    private ColumnMetadata[] columns;

    private int columnCount;

    /** Initial size of the columns array. */
    static final int INITIAL_CAPACITY = 16;

    /**
     * Selectors passed to count(); any other value yields 0.
     */
    public static final int COUNT_ALL = 0;
    public static final int COUNT_PLAIN = 1;
    public static final int COUNT_DERIVED = 2;
    public static final int COUNT_KEY = 3;
    public static final int COUNT_AUTO_INCREMENT = 4;

    private boolean countsValid = false;
    private int derivedCount;
    private int plainCount;
    private int totalCount;
    private int keyCount;
    private int autoIncrementCount;

    /**
     * Cache from lookup string to 1-based index, built lazily and dropped on reset. Keys are the
     * string exactly as passed, so lookups that differ only in case get separate entries.
     */
    private HashMap labelIndex;
    private HashMap nameIndex;

    public ColumnList() {
        columns = new ColumnMetadata[INITIAL_CAPACITY];
        columnCount = 0;
    }

    /**
     * Adds a <code>ColumnMetadata</code> to the ColumnList array.
     * If only one free slot is left, creates a new array with double the capacity of the
     * previous array, and copies the previous array elements into the new one.
     * @param column The column to be added.
     */
    public void addColumn(ColumnMetadata column) {
        // The array grows while one slot is still free: with capacity 16, it doubles to 32 when
        // the 16th column is added, at columnCount 15.
        if (columnCount == columns.length - 1) {
            ColumnMetadata array[] = columns;
            columns = new ColumnMetadata[columns.length * 2];
            System.arraycopy(array, 0, columns, 0, array.length);
        }
        columns[columnCount++] = column;
        countsValid = false;
    }

    public int count(int type) {
        if (!countsValid) {
            updateCounts();
        }

        switch (type) {
        case COUNT_ALL:
            return totalCount;
        case COUNT_DERIVED:
            return derivedCount;
        case COUNT_PLAIN:
            return plainCount;
        case COUNT_KEY:
            return keyCount;
        case COUNT_AUTO_INCREMENT:
            return autoIncrementCount;
        default:
            return 0;
        }
    }

    private void updateCounts() {
        totalCount = columnCount;

        derivedCount = 0;
        plainCount = 0;
        keyCount = 0;
        autoIncrementCount = 0;

        // Every column is counted as either derived or plain, and auto-increment is counted only
        // for plain columns.
        for (int index = 0; index < totalCount; ++index) {
            ColumnMetadata column = columns[index];

            if (column.isCalculated) {
                ++derivedCount;
            } else {
                ++plainCount;
            }

            if (column.isKey) {
                ++keyCount;
            }

            if (column.isAutoIncrement() && !column.isCalculated) {
                ++autoIncrementCount;
            }
        }

        countsValid = true;
    }

    public ColumnMetadata getColumn(int index) {
        // Callers pass 1-based indexes, matching JDBC column numbering.
        return columns[index-1];
    }

    public ColumnMetadata[] getColumns() {
        return columns;
    }

    public void setColumns(ColumnMetadata[] columns) {
        this.columns = columns;
    }

    public boolean isPlainIndex(int index) {
        if (!countsValid) {
            updateCounts();
        }

        // An index counts as plain when it falls in 1..plainCount.
        if (index > 0 && index <= plainCount) {
            return true;
        }
        return false;
    }

    public int findColumnIndex(String name) {
        if (name == null) {
            // 0 is the not-found result, the same value returned when no label or name matches.
            return 0;
        }

        int columnCount = this.columnCount;

        // On the first lookup the map is only created, so the cache check is skipped and the scan
        // runs.
        if (labelIndex == null) {
            labelIndex = new HashMap(columnCount);
        } else {
            Object index = labelIndex.get(name);

            if (index != null) {
                return ((Integer)index).intValue();
            }
        }

        for (int i = 0; i < columnCount; ++i) {
            if (name.equalsIgnoreCase(columns[i].label)) {
                labelIndex.put(name, new Integer(i + 1));
                return i + 1;
            }
        }

        if (nameIndex == null) {
            nameIndex = new HashMap(columnCount);
        } else {
            Object index = nameIndex.get(name);

            if (index != null) {
                return ((Integer)index).intValue();
            }
        }

        // Names are searched only after no label matched, and the search covers the live columns
        // only.
        for (int i = 0; i < columnCount; ++i) {
            if (columns[i].name.equalsIgnoreCase(name)) {
                nameIndex.put(name, new Integer(i + 1));
                return i + 1;
            }
        }
        return 0;
    }

    public void reset() {
        if (columns != null) {
            // Only the count is cleared; the array is kept.
            columnCount = 0;
        }

        labelIndex = null;
        nameIndex = null;

        countsValid = false;
    }

    public void invalidateCounts() {
        countsValid = false;
    }

    public void markKeyColumns(int startingColumn, boolean calculated, RowSetContext context) {
        totalCount = columnCount;

        // startingColumn is 1-based, and columns before it are left unchanged.
        for (int index = startingColumn - 1; index < totalCount; ++index) {
            ColumnMetadata column = columns[index];

            // A column becomes a key when its display size is 3 or 4, it is not calculated, and
            // the context does not exclude its field. When calculated is set, the column is also
            // flagged as derived, after this key test.
            if ((column.getDisplaySize() == 4 || column.getDisplaySize() == 3) && !column.isCalculated && !context.isFieldExcluded(column.fieldIndex)) {
                column.isKey = true;
            }

            if (calculated) {
                column.isCalculated = true;
            }
        }
        countsValid = false;
    }
}
