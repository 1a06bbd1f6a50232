package com.zalmeto.aperturedatastudio.jdbc.informix.base;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Creates the result sets that belong to a statement.
 */
public class ResultSetFactory {
    public static final ResultSetFactory instance = new ResultSetFactory();

    public ResultSet create(StatementContext context, ColumnList columns, ArrayRowSource rows) throws SQLException {
        ArrayResultSet result = new ArrayResultSet();
        result.init(context.connection, columns, rows);
        return result;
    }
}
