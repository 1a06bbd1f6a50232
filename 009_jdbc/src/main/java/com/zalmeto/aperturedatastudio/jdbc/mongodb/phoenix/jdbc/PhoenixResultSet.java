package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.DataValue;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.ResultSetReturn;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.ResultDescriptor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of an engine result: the navigator's rows, read through each column's value holder.
 */
public class PhoenixResultSet extends ResultSetReturn {
    private final BaseConnection connection;
    private QueryResult result;
    private ResultColumn[] columns;
    private final List<Object[]> rows = new ArrayList<>();

    PhoenixResultSet(BaseConnection connection) {
        this.connection = connection;
    }

    /** Takes the rows of the result; the columns say how each value is read. */
    void setResult(QueryResult result, ResultDescriptor descriptor, ResultColumn[] columns) {
        this.result = result;
        this.columns = columns;
        rows.clear();
        RowNavigator navigator = result.getNavigator();
        if (navigator != null) {
            navigator.reset();
            while (navigator.next()) rows.add(navigator.getCurrentRow());
        }
        rowIndex = 0;
        rowCount = rows.size();
    }

    @Override
    public void close() {
        RowNavigator navigator = result == null ? null : result.getNavigator();
        if (navigator != null) navigator.release();
        rows.clear();
        rowCount = 0;
    }

    /** The rows are held, so the result can scroll. */
    @Override
    public int getType() {
        return 2;
    }

    @Override
    public DataValue getColumnValue(int column, int dataType) throws SQLException {
        DataValue holder = columns[column - 1].accessor;
        holder.setValue(rows.get(rowIndex - 1)[column - 1]);
        return holder;
    }
}
