package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.jdbc;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseConnection;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseJdbcStatement;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseResultSet;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.ColumnList;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.ResultCallback;

import java.sql.SQLException;

/**
 * The rows of a statement's result: each row of the result's navigator is put into the column
 * descriptors' values (through their binders) when the cursor reaches it.
 */
public class PhoenixResultSet extends BaseResultSet {

    private QueryResult result;
    private ResultCallback metaData;
    private PhoenixValue[] descriptors;
    private ParameterBatch rows;
    private int rowsRead;

    PhoenixResultSet(BaseConnection connection) {
        this.connection = connection;
    }

    /** Points the result set at the rows of a result, described by metaData and descriptors. */
    void init(QueryResult result, ResultCallback metaData, PhoenixValue[] descriptors) {
        this.result = result;
        this.metaData = metaData;
        this.descriptors = descriptors;
        this.rows = result == null ? null : result.getNavigator();
        this.rowCount = rows == null ? 0 : rows.getSize();
        this.currentRow = 0;
        this.rowsRead = 0;
        ColumnList list = new ColumnList();
        for (PhoenixValue d : descriptors == null ? new PhoenixValue[0] : descriptors) {
            list.addColumn(d);
        }
        this.columns = list;
    }

    @Override
    protected boolean fetchRow(int row) throws SQLException {
        if (rows == null || row < 1 || row > rowCount) {
            return false;
        }
        if (row <= rowsRead) {
            rows.reset();
            rowsRead = 0;
        }
        while (rowsRead < row) {
            if (!rows.next()) {
                return false;
            }
            rowsRead++;
        }
        Object[] values = rows.getCurrentRow();
        for (int i = 0; i < descriptors.length; i++) {
            descriptors[i].binder.setValue(values[i]);
        }
        return true;
    }

    @Override
    public BaseData getCurrentValue(int column, int row) throws SQLException {
        if (column < 1 || column > descriptors.length) {
            throw new SQLException("Invalid column index " + column, "07009");
        }
        return descriptors[column - 1].value;
    }

    @Override
    public int getResultSetType() {
        return statement instanceof BaseJdbcStatement && ((BaseJdbcStatement) statement).getResultSetType() != TYPE_FORWARD_ONLY ? TYPE_SCROLL_INSENSITIVE : TYPE_FORWARD_ONLY;
    }
}
