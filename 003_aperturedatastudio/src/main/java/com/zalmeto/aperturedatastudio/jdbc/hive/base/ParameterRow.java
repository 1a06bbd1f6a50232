package com.zalmeto.aperturedatastudio.jdbc.hive.base;

import java.util.ArrayList;

/** The parameters bound for one execution, numbered from 1. */
public class ParameterRow {
    private final ArrayList<ColumnValue> values = new ArrayList<>();

    public void setValue(int index, ColumnValue value) {
        while (values.size() < index) values.add(null);
        values.set(index - 1, value);
    }

    /** The value at a 1-based index; the row argument is the array row, always 1 here. */
    public ColumnValue getValue(int index, int row) throws java.sql.SQLException {
        return index <= values.size() ? values.get(index - 1) : null;
    }

    public int size() { return values.size(); }
}
