package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.util.ArrayList;

/** The columns of a result, numbered from 1. */
public class ColumnCollection extends ArrayList<ColumnMetadata> {
    public ColumnCollection() {
    }

    /** The column at a 1-based position. */
    @Override
    public ColumnMetadata get(int column) {
        return super.get(column - 1);
    }

    public ColumnMetadata getColumn(int column) {
        return get(column);
    }

    /** The number of columns; the argument is the count of hidden trailing columns to leave out. */
    public int getCount(int hidden) {
        return size() - hidden;
    }

    public int getCount() {
        return size();
    }

    /** The 1-based position of a column by name or label, ignoring case; 0 when absent. */
    public int findColumn(String name) {
        for (int i = 0; i < size(); i++) {
            ColumnMetadata c = super.get(i);
            if (name.equalsIgnoreCase(c.label) || name.equalsIgnoreCase(c.name)) return i + 1;
        }
        return 0;
    }
}
