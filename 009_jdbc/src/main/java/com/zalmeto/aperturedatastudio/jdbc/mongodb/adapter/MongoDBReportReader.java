package com.zalmeto.aperturedatastudio.jdbc.mongodb.adapter;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultSetReader;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The result of a driver report: named VARCHAR columns and rows of strings, added in full
 * (addRow ... addRowsDone) before the rows are read.
 */
class MongoDBReportReader implements ResultSetReader {
    private final String[] names;
    private final List<String[]> rows = new ArrayList<>();
    private boolean done;
    private int position = -1;

    MongoDBReportReader(String[] names) {
        this.names = names;
    }

    void addRow(String[] row) {
        if (done) {
            throw new IllegalStateException("Rows were already completed");
        }
        rows.add(row);
    }

    void addRowsDone() {
        done = true;
    }

    @Override
    public int getFieldCount() {
        return names.length;
    }

    @Override
    public int getSqlType(int index) {
        return Types.VARCHAR;
    }

    @Override
    public int getNativeType(int index) {
        return Types.VARCHAR;
    }

    @Override
    public int getPrecision(int index) {
        return getSize(index);
    }

    @Override
    public int getScale(int index) {
        return 0;
    }

    /** The longest value of the column, at least 1. */
    @Override
    public int getSize(int index) {
        int size = 1;
        for (String[] row : rows) {
            if (row[index] != null) size = Math.max(size, row[index].length());
        }
        return size;
    }

    @Override
    public String getName(int index) {
        return names[index];
    }

    @Override
    public boolean read() {
        if (!done || position >= rows.size()) return false;
        return ++position < rows.size();
    }

    @Override
    public Object getData(int index) {
        return rows.get(position)[index];
    }

    @Override
    public void close() {
        position = rows.size();
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }
}
