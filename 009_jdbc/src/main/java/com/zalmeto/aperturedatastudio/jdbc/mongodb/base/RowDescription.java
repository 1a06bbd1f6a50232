package com.zalmeto.aperturedatastudio.jdbc.mongodb.base;

import java.util.ArrayList;
import java.util.List;

/** The columns of a result (or of the output parameters of a call), numbered from 1. */
public class RowDescription {
    private final List<ParamValue> columns = new ArrayList<>();

    public void addColumn(ParamValue column) {
        columns.add(column);
    }

    /** The number of columns; the argument (1 for the first result) is the result asked about. */
    public int getColumnCount(int result) {
        return columns.size();
    }

    public int getColumnCount() {
        return columns.size();
    }

    public ParamValue getColumn(int column) {
        return columns.get(column - 1);
    }

    /** The 1-based number of the column with this label (ignoring case), or 0. */
    public int findColumn(String label) {
        for (int i = 0; i < columns.size(); i++) {
            ParamValue c = columns.get(i);
            if (label.equalsIgnoreCase(c.columnLabel != null ? c.columnLabel : c.name)) return i + 1;
        }
        return 0;
    }
}
