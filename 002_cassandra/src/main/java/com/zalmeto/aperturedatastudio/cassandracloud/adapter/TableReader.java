package com.zalmeto.aperturedatastudio.cassandracloud.adapter;

import com.zalmeto.aperturedatastudio.cassandracloud.sql.DriverException;

/**
 * A table of rows held by the adapter, read row by row.
 */
public interface TableReader {
    boolean next() throws DriverException;

    void close() throws DriverException;

    Object getObject(int columnIndex) throws DriverException;

    int getColumnCount();

    String getColumnName(int columnIndex);

    int getColumnType(int columnIndex);

    int getColumnTypeDescriptor(int columnIndex);

    int getDisplayWidth(int columnIndex);

    int getPrecision(int columnIndex);

    int getScale(int columnIndex);

    int getRowCount();
}
