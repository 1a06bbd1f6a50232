package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.PhoenixException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.ColumnTypeInfo;

/**
 * What the engine reads from a table's rows: one row at a time, its values by column index, and
 * the row's deletion flag and modification time for cached tables. Every RowCursor is one.
 */
public interface DataReader {
    boolean read() throws PhoenixException;

    Object getData(int index) throws PhoenixException;

    Object getDataForAggregatedColumn(int index, ColumnTypeInfo requiredInfo) throws PhoenixException;

    boolean isRowDeleted() throws PhoenixException;

    long getLastModifiedTime() throws PhoenixException;

    void close() throws PhoenixException;
}
