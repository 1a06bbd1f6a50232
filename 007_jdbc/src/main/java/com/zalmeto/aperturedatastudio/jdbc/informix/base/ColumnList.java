package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a result, addressed 1-based.
 */
public class ColumnList {
    private final List<ColumnInfo> columns = new ArrayList<>();

    public void addColumn(ColumnInfo column) {
        columns.add(column);
    }

    public ColumnInfo getColumn(int index) {
        return columns.get(index - 1);
    }
}
