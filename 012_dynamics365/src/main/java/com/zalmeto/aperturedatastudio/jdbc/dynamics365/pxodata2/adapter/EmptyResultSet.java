/*
 * Stands in for a result with no rows, acting as both the Row and Cell reader. next always returns
 * false, so a caller that loops on next reads no row. Every count, including the total count, is
 * 0. Every reader, metadata and value getter returns null for any index or type. close does
 * nothing and isClosed stays false. The query and session passed in are kept in fields but read by
 * nothing in this class.
 */
package com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata2.adapter;

import org.apache.olingo.odata2.api.ep.entry.ODataEntry;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.ProcessingException;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Cell;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Column;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.io.Row;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.ColumnMetadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.metadata.Metadata;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.query.SelectQuery;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.phoenix.api.type.ValueType;
import com.zalmeto.aperturedatastudio.jdbc.dynamics365.pxodata.adapter.ODataSession;

public class EmptyResultSet implements Cell, Row {

    private final SelectQuery query;
    private final ODataSession adapter;

    EmptyResultSet(SelectQuery query, ODataSession adapter) {
        this.query = query;
        this.adapter = adapter;
    }

    /**
     * Drops every entry, so feeding entries never adds a row.
     */
    void onEntry(ODataEntry entry) {}

    @Override
    public boolean next() throws ProcessingException {
        return false;
    }

    @Override
    public void close() throws ProcessingException {

    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public boolean isBatched() throws ProcessingException {
        return false;
    }

    @Override
    public long getTotalCount() throws ProcessingException {
        return 0;
    }

    @Override
    public int getFieldCount() {
        return 0;
    }

    @Override
    public int getColumnCount() {
        return 0;
    }

    @Override
    public int getNavigationCount() {
        return 0;
    }

    @Override
    public Cell getColumnReader(int index) throws ProcessingException {
        return null;
    }

    @Override
    public Column getNavigationReader(int index) throws ProcessingException {
        return null;
    }

    @Override
    public ColumnMetadata getColumnType(int index) {
        return null;
    }

    @Override
    public Metadata getTableType() {
        return null;
    }

    @Override
    public Object getValue(int index) throws ProcessingException {
        return null;
    }

    @Override
    public Object getTypedValue(int index, ValueType type) throws ProcessingException {
        return null;
    }
}
