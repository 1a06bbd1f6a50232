package com.zalmeto.aperturedatastudio.jdbc.jira.phoenix.sql.navigator;

import java.util.ArrayList;
import java.util.List;

/** Rows held in memory, read once from the front; blocks can be merged by adding rows. */
public class RowCursor extends RowNavigator {
    private final List<Object[]> rows = new ArrayList<>();
    private int next;

    @Override
    public int getRowCount() { return rows.size(); }

    public boolean hasNext() { return next < rows.size(); }

    public Object[] nextRow() { return rows.get(next++); }

    public void addRow(Object[] row) { rows.add(row); }
}
