package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a data change statement changes (HSQLDB's RowSetNavigatorDataChange): each row found
 * with the values it gets; a row found twice keeps the values of the last change.
 */
public class Navigator {

    private final List<Row> rows = new ArrayList<Row>();
    private final List<Object[]> newData = new ArrayList<Object[]>();

    /** Adds the row with its new values; false when the row was already added (it is updated). */
    public boolean addRow(Row row, Object[] data) {
        int i = rows.indexOf(row);
        if (i >= 0) {
            newData.set(i, data);
            return false;
        }
        rows.add(row);
        newData.add(data);
        return true;
    }

    public int getSize() {
        return rows.size();
    }

    public Row getRow(int i) {
        return rows.get(i);
    }

    public Object[] getNewData(int i) {
        return newData.get(i);
    }

    public void clear() {
        rows.clear();
        newData.clear();
    }
}
