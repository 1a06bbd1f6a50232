/*
 * Runs passthrough SQL and metadata calls over a JDBC Connection held in the connection field, and
 * turns JDBC results into QueryResult objects. Each metadata method calls one DatabaseMetaData
 * method and passes its ResultSet, with a fixed proxy table id, to getResultForMetadata. That
 * method builds column descriptions from the id's layout, copies every row into memory and closes
 * the ResultSet. Statements are handled by prepareNativeDQML, which stores a PreparedStatement and
 * its parameter count on the StatementRequest, and then by executeNativeDQML or
 * executeNativeParameterBatch, which bind values and run it. Query results keep the live ResultSet
 * on the request, while updates are reduced to a count.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.snowflake.base.BaseDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.AdapterContext;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.BaseRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.StatementRequest;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.query.QueryBlock;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.type.TypeMapper;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.ColumnInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.Session;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ArrayRowCollector;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.ResultCallback;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.ColumnType;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.util.annotation.FixedSqlAudit;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The connection is not assigned in this class, so it must be set before any native call; every
 * such call dereferences it without a null check.
 */
public abstract class AbstractPhoenixStatement extends AbstractPhoenixSession {

    protected Connection connection;
    /**
     * When false, columns 4 to 6 of the procedures layout (proxy table 5) are filled with -1
     * instead of being read from the driver, both in the column descriptions and in the row data.
     */
    protected boolean procedureDetailsEnabled = true;

    protected AbstractPhoenixStatement(
        AbstractDriver driver,
        AdapterContext context,
        ConnectionOptions primaryConnectionOptions,
        ConnectionOptions passthruConnectionOptions,
        MetaDatabase metaDb) {
        super(driver, context, primaryConnectionOptions, passthruConnectionOptions, metaDb);
    }

    @Override
    public void close() {
        // The null check lets close be called more than once. The field is cleared only after the
        // driver's close succeeds, so after a failure it still holds the connection.
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            } catch (SQLException e) {
                throw ExceptionFactory.fromSqlException(e);
            }
        }
    }

    @Override
    public String getNativeCommandText(QueryBlock sqlQuery) throws PhoenixException {
        // No native text is produced for a query block here; the result is always null.
        return null;
    }

    @Override
    public BaseRequest getPassthruStatement(String sql) {
        return new StatementRequest(sql);
    }

    //region Metadata Brokering
    @Override
    public QueryResult getCatalogsNative() throws SQLException {
        // The second argument is a fixed proxy table id that selects the column layout from
        // BaseDatabaseMetaData.getProxyTableColumns; every method in this region follows the same
        // pattern.
        return getResultForMetadata(connection.getMetaData().getCatalogs(), 8);
    }

    @Override
    public QueryResult getSchemasNative(String catalog, String schemaPattern) throws SQLException {
        return getResultForMetadata(connection.getMetaData().getSchemas(catalog, schemaPattern), 15);
    }

    @Override
    public QueryResult getTabletypesNative() throws SQLException {
        return getResultForMetadata(connection.getMetaData().getTableTypes(), 4);
    }

    @Override
    public QueryResult getTypeInfoNative() throws SQLException {
        return getResultForMetadata(connection.getMetaData().getTypeInfo(), 3);
    }

    @Override
    public QueryResult getTablesNative(String catalog, String schemaPattern, String tableNamePattern, String[] types)
        throws SQLException {
        return getResultForMetadata(connection.getMetaData().getTables(catalog, schemaPattern, tableNamePattern, types), 1);
    }

    @Override
    public QueryResult getColumnsNative(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern)
        throws SQLException {
        return getResultForMetadata(connection.getMetaData().getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern), 2);
    }

    @Override
    public QueryResult getColumnPrivilegesNative(String catalog, String schema, String table, String columnNamePattern)
        throws SQLException {
        return getResultForMetadata(connection.getMetaData().getColumnPrivileges(catalog, schema, table, columnNamePattern), 9);
    }

    @Override
    public QueryResult getTablePrivilegesNative(String catalog, String schemaPattern, String tableNamePattern)
        throws SQLException {
        return getResultForMetadata(connection.getMetaData().getTablePrivileges(catalog, schemaPattern, tableNamePattern), 16);
    }

    @Override
    public QueryResult getPrimaryKeysNative(String catalog, String schema, String table)
        throws SQLException {
        return getResultForMetadata(connection.getMetaData().getPrimaryKeys(catalog, schema, table), 14);
    }

    @Override
    public QueryResult getIndexInfoNative(String catalog, String schema, String table, boolean unique, boolean approximate)
        throws SQLException {
        return getResultForMetadata(connection.getMetaData().getIndexInfo(catalog, schema, table, unique, approximate), 13);
    }

    @Override
    public QueryResult getImportedKeysNative(String catalog, String schema, String table) throws SQLException {
        return getResultForMetadata(connection.getMetaData().getImportedKeys(catalog, schema, table), 12);
    }

    @Override
    public QueryResult getExportedKeysNative(String catalog, String schema, String table) throws SQLException {
        return getResultForMetadata(connection.getMetaData().getExportedKeys(catalog, schema, table), 11);
    }

    @Override
    public QueryResult getFunctionsNative(String catalog, String schemaPattern, String functionNamePattern)
        throws SQLException {
        return getResultForMetadata(connection.getMetaData().getFunctions(catalog, schemaPattern, functionNamePattern), 23);
    }

    @Override
    public QueryResult getFunctionColumnsNative(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern)
        throws SQLException {
        return getResultForMetadata(connection.getMetaData().getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern), 24);
    }

    @Override
    public QueryResult getProceduresNative(String catalog, String schemaPattern, String procedureNamePattern)
        throws SQLException {
        return getResultForMetadata(connection.getMetaData().getProcedures(catalog, schemaPattern, procedureNamePattern), 5);
    }

    @Override
    public QueryResult getProcedureColumnsNative(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern)
        throws SQLException {
        return getResultForMetadata(connection.getMetaData().getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern), 6);
    }

    @Override
    public QueryResult getBestRowIdentifierNative(String catalog, String schema, String table, int scope, boolean nullable)
        throws SQLException {
        DatabaseMetaData dbmdata = connection.getMetaData();
        ResultSet rs;
        // Only the driver call is guarded, so a driver that rejects getBestRowIdentifier yields
        // QueryResult.EMPTY instead of an error, while a failure in getMetaData still propagates
        // like in the other metadata methods.
        try {
            rs = dbmdata.getBestRowIdentifier(catalog, schema, table, scope, nullable);
        } catch (SQLException e) {
            return QueryResult.EMPTY;
        }
        return getResultForMetadata(rs, 7);
    }

    @Override
    public QueryResult getVersionColumnsNative(String catalog, String schema, String table) throws SQLException {
        return getResultForMetadata(connection.getMetaData().getVersionColumns(catalog, schema, table), 18);
    }

    @Override
    public QueryResult getCrossReferenceNative(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable)
        throws SQLException {
        return getResultForMetadata(connection.getMetaData().getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable), 10);
    }

    //endregion Metadata Brokering

    // For Metadata commands
    private QueryResult getResultForMetadata(ResultSet rs, int proxyTableId)
        throws SQLException {

        // All rows are copied into an in-memory collector, which is why the ResultSet can be
        // closed before the result is returned.
        ParameterBatch parameterBatch = new ArrayRowCollector();
        QueryResult queryResult = QueryResult.newDataResult(parameterBatch);

        try {
        ResultSetMetaData metaData = rs.getMetaData();
        // Column descriptions and types are built from the proxy layout for this id, and the types
        // chosen there drive each value conversion below.
        queryResult.metaData = getResultMetaDataForDbmd(metaData, proxyTableId);

        int metaDataColumnCount = metaData.getColumnCount();
        int columnCount = queryResult.metaData.getColumnCount();
        // The loop is bounded by the proxy layout's column count, so driver columns beyond that
        // layout are never read.
        if (metaDataColumnCount != columnCount) {
            metaDataColumnCount = columnCount;
        }
        while (rs.next()) {
            Object[] row = new Object[columnCount];
            // dbcolumn is a zero-based index into the driver's columns and advances only when a
            // value is actually read. For procedures with details disabled, row[3..5] get -1 and
            // row[6] reads driver column 4.
            int dbcolumn = 0;
            for (int i = 0; i < metaDataColumnCount; i++) {
                // proxy table 5 holds procedures
                if (proxyTableId == 5 && !procedureDetailsEnabled && i > 2 && i < 6) {
                    // JDBC columns 4, 5 and 6 are not read from the driver; a placeholder value fills them
                    // so that the mapped columns stay in sync with the returned rows.
                    row[i] = StatementRequest.convertValue(Integer.valueOf(-1), ColumnType.INTEGER);
                } else {
                    // Each driver value is converted to the ColumnType chosen for proxy column i,
                    // not to the driver's own column type.
                    row[i] = StatementRequest.convertValue(rs.getObject(dbcolumn + 1), queryResult.metaData.columnTypes[i]);
                    dbcolumn++;
                }
            }
            parameterBatch.add(row);
        }
        } finally {
            // The finally block closes the ResultSet even when metadata building or a conversion
            // throws.
            rs.close();
        }
        return queryResult;
    }

    /**
     * numTypeInfoToFill is the one-based driver column index. Traced for procedures with details
     * disabled: i=1..3 read driver columns 1..3 and leave the index at 4. At i=4, 5 and 6 it is
     * decremented and then incremented back, so it stays 4. At i=7 driver column 4 is read.
     */
    protected ResultCallback getResultMetaDataForDbmd(ResultSetMetaData metaData, int proxyTableId)
        throws SQLException {
        int numTypeInfoToFill = 1;
        BaseDatabaseMetaData.TypeDescriptor[] typeInfoToFill = BaseDatabaseMetaData.getProxyTableColumns(proxyTableId);
        int nbResults = typeInfoToFill.length;
        ResultCallback columns = ResultCallback.forColumns(nbResults);

        // Loop on the proxy table's columns; skipped procedure columns do not advance the driver column index.
        for (int i = 1; i <= nbResults; i++) {
            if (proxyTableId == 5 && !procedureDetailsEnabled && i > 3 && i < 7) {//skip columns 4-6
                // For skipped columns the label comes from the proxy layout, while catalog, schema
                // and table names are read from driver column i-1.
                columns.columns[i - 1] = new ColumnInfo(metaData.getCatalogName(i - 1), metaData.getSchemaName(i - 1), metaData.getTableName(i - 1), typeInfoToFill[i - 1].getName());
                columns.columnLabels[i - 1] = typeInfoToFill[i - 1].getName();
                columns.columnTypes[i - 1] = ColumnType.INTEGER;
                numTypeInfoToFill--;
            } else {
                columns.columns[i - 1] = new ColumnInfo(
                    metaData.getCatalogName(numTypeInfoToFill), metaData.getSchemaName(numTypeInfoToFill),
                    metaData.getTableName(numTypeInfoToFill), metaData.getColumnName(numTypeInfoToFill));
                columns.columnLabels[i - 1] = metaData.getColumnLabel(numTypeInfoToFill);
                // The driver's type is first passed through the overridable
                // getDriverCustomMappedType, then combined with precision and scale by
                // ColumnType.forSqlType.
                columns.columnTypes[i - 1] = ColumnType.forSqlType(getDriverCustomMappedType(metaData.getColumnType(numTypeInfoToFill), metaData.getPrecision(numTypeInfoToFill)),
                    metaData.getPrecision(numTypeInfoToFill), metaData.getScale(numTypeInfoToFill));
            }
            numTypeInfoToFill++;
        }
        return columns;
    }

    @Override
    @FixedSqlAudit(date = "2021-04-05", author = "jdoe", ticket = "89:passthru-sql")
    public QueryResult executeNativeDQML(Session session, BaseRequest lastStatement, String sqlText) {
        StatementRequest statement = (StatementRequest) lastStatement;
        QueryResult result = new QueryResult(34);
        ResultSet rs = null;
        try {
            // A prepared statement exists only when prepareNativeDQML has run for this request;
            // otherwise sqlText is executed directly.
            if (statement.preparedStatement != null) {//prepared statement support
                if (statement.getParamCount() != 0) {
                    Object[] rowvalues;
                    // Values from the session state are bound in order, array index i going to
                    // JDBC's one-based position i+1.
                    rowvalues = session == null ? null : session.state.getParameterValues();//prepared statement in parameters
                    for (int i = 0; i < rowvalues.length; i++) {
                        statement.preparedStatement.setObject(i + 1, rowvalues[i]);
                    }
                }
                // The boolean from execute() is not used; whether getResultSet returns null
                // decides between the update path and the query path.
                statement.preparedStatement.execute();
                rs = statement.preparedStatement.getResultSet();
                // Without a ResultSet the statement is treated as DML and its update count is
                // used. Otherwise the statement is handled as a query and rs is used.
                if (rs == null) {
                    return buildResultForDML(statement.preparedStatement.getUpdateCount());
                }
            } else { //non prepared statement support
                // A new Statement is created for each call. It is closed on the update path and on
                // failure, but left open on the query path because the returned ResultSet belongs
                // to it.
                Statement stmt = connection.createStatement();
                try {
                    if (!stmt.execute(sqlText)) {// not result table
                        int updateCount = stmt.getUpdateCount();
                        // The update count is read before close, since it cannot be read
                        // afterwards.
                        stmt.close();
                        return buildResultForDML(updateCount);
                    } else {//result set returned
                        rs = stmt.getResultSet();
                    }
                } catch (SQLException e) {
                    stmt.close();
                    throw e;
                }
            }
            result.mode = 3;
            result.metaData = getResultMetaData(rs.getMetaData());
            // The live ResultSet is kept on the request so rows can be fetched later; only column
            // metadata is built here.
            statement.resultSet = rs;
        } catch (SQLException e) {
            // generatePhoenixError always throws, so this return never completes normally; it only
            // satisfies the declared return type.
            return generatePhoenixError(e);
        }
        return result;
    }

    /**
     * Always throws an exception built from the message, SQLState and vendor error code; the
     * QueryResult return type lets callers write return generatePhoenixError(e).
     */
    protected QueryResult generatePhoenixError(SQLException e) {
        throw ExceptionFactory.createException(e.getMessage(), e.getSQLState(), e.getErrorCode());
    }

    private QueryResult buildResultForDML(long n) {
        QueryResult result = null;

        // Example: a count of 0, or the -1 that getUpdateCount reports when no count is available,
        // adds a warning and returns EMPTY. A count of 1 returns ONE_UPDATE, and 5 gives new
        // QueryResult(1, 5). Counts above Integer.MAX_VALUE are clamped before the int cast.
        if (n <= 0) {
            addWarning(SqlException.NO_ROWS_AFFECTED);
            result = QueryResult.EMPTY;
        } else if (n == 1) {
            result = QueryResult.ONE_UPDATE;
        } else {
            result = new QueryResult(1, (int) Math.min(n, Integer.MAX_VALUE));
        }
        // Zero columns marks the result as having no result table.
        result.metaData = ResultCallback.forColumns(0);
        return result;
    }

    private ResultCallback getResultMetaData(ResultSetMetaData rsmd) throws SQLException {
        int columnLen = rsmd.getColumnCount();
        ResultCallback columns = ResultCallback.forColumns(columnLen);
        for (int i = 1; i <= columnLen; i++) {
            columns.columns[i - 1] =
                new ColumnInfo(rsmd.getCatalogName(i), rsmd.getSchemaName(i), rsmd.getTableName(i), rsmd.getColumnName(i));
            columns.columnLabels[i - 1] = rsmd.getColumnLabel(i);
            columns.columnTypes[i - 1] = ColumnType.forSqlType(getDriverCustomMappedType(rsmd.getColumnType(i), rsmd.getPrecision(i)), rsmd.getPrecision(i), rsmd.getScale(i));
            // Only ResultSetMetaData.columnNullable (1) counts as nullable, so
            // columnNullableUnknown is treated as not nullable.
            columns.columns[i - 1].setNullable(rsmd.isNullable(i) == 1);
            columns.columns[i - 1].setSearchable(rsmd.isSearchable(i));
            // Type names come from the overridable getColumnTypeName, which yields null in this
            // class.
            columns.columnTypeNames[i - 1] = getColumnTypeName(rsmd, i);
        }
        return columns;
    }

    public String getColumnTypeName(ResultSetMetaData rsmd, int ordinal) throws SQLException {
        // Always null here; a subclass can override this to supply driver type names for result
        // columns.
        return null;
    }

    @Override
    public QueryResult prepareNativeDQML(Session session, BaseRequest lastStatement, String sqlText) {
        StatementRequest statement = (StatementRequest) lastStatement;
        QueryResult result = QueryResult.newDataResult(new ArrayRowCollector());
        try {
            // The prepared statement is stored on the request, replacing any earlier one, and is
            // then reused by executeNativeDQML and executeNativeParameterBatch.
            statement.preparedStatement = connection.prepareStatement(sqlText);
            int nbParams = statement.preparedStatement.getParameterMetaData().getParameterCount();
            // The stored count decides later whether parameter values are bound; with zero,
            // nothing is bound.
            statement.setParamCount(nbParams);
            result.mode = 3;
            // JDBC allows getMetaData to return null when the driver cannot describe the result
            // before execution, so empty column metadata is used instead.
            if (statement.preparedStatement.getMetaData() == null) {
                result.metaData = ResultCallback.EMPTY;
            } else {
                result.metaData = getResultMetaData(statement.preparedStatement.getMetaData());
            }
            result.parameterMetaData = getParameterMetadata(statement.preparedStatement.getParameterMetaData());
        } catch (SQLException e) {
            return generatePhoenixError(e);
        }
        return result;
    }

    private ResultCallback getParameterMetadata(ParameterMetaData pmeta) throws SQLException {
        int columnLen = pmeta.getParameterCount();
        ResultCallback columns = ResultCallback.forParameters(columnLen);
        for (int i = 1; i <= columnLen; i++) {
            // Only parameter types are filled; each passes through getDriverCustomMappedType
            // before ColumnType.forParameterType.
            columns.columnTypes[i - 1] = ColumnType.forParameterType(getDriverCustomMappedType(pmeta.getParameterType(i), pmeta.getPrecision(i)));
        }
        return columns;
    }

    @Override
    public void setAutoCommit(final boolean autoCommit) {
        try {
            // This and the other transaction methods delegate to the connection and rethrow
            // failures through ExceptionFactory.fromSqlException.
            connection.setAutoCommit(autoCommit);
        } catch (SQLException e) {
            throw ExceptionFactory.fromSqlException(e);
        }
    }

    @Override
    public void rollback() {
        try {
            connection.rollback();
        } catch (SQLException e) {
            throw ExceptionFactory.fromSqlException(e);
        }
    }

    @Override
    public void commit() {
        try {
            connection.commit();
        } catch (SQLException e) {
            throw ExceptionFactory.fromSqlException(e);
        }
    }

    @Override
    public boolean canExecuteParameterBatch(BaseRequest request) {
        // Every request is accepted here; executeNativeParameterBatch itself returns null when no
        // prepared statement exists.
        return true;
    }

    @Override
    @FixedSqlAudit(author = "jdoe", date = "2021-05-05", ticket = "89:passthru-sql")
    public QueryResult executeNativeParameterBatch(Session session, BaseRequest lastStatement, ParameterBatch parameterBatch) {
        StatementRequest statement = (StatementRequest) lastStatement;
        try {
            // A null result means the batch was not run, because only prepared statements are
            // batched.
            if (statement.preparedStatement == null) {
                return null;//no prepared statement
            }
            // With zero parameters, each row adds a batch entry without binding any values.
            while (parameterBatch.hasNext()) {
                // Each row's values are bound by position, array index i going to parameter i+1,
                // before the row is added to the batch.
                Object[] parameters = parameterBatch.nextParams();
                if (statement.getParamCount() != 0) {
                    for (int i = 0; i < parameters.length; i++) {
                        statement.preparedStatement.setObject(i + 1, parameters[i]);
                    }
                }
                statement.preparedStatement.addBatch();//parameters set, add to batch
            }
            // All rows are sent together in one executeBatch call after the whole batch has been
            // consumed.
            return executeBatch(statement);
        } catch (SQLException e) {
            // Failures other than a BatchUpdateException, which executeBatch handles itself, are
            // thrown rather than returned as an error result.
            throw ExceptionFactory.createException(e.getMessage(), e.getSQLState(), e.getErrorCode());
        }
    }

    @FixedSqlAudit(author = "jdoe", date = "2024-07-01", ticket = "89:passthru-sql")
    private QueryResult executeBatch(StatementRequest statement) throws SQLException {
        QueryResult newQueryResult = null;
        int[] counts;
        try {
            // On BatchUpdateException the counts come from the exception; under JDBC they may be
            // fewer than the batch entries or contain Statement.EXECUTE_FAILED. The counts and the
            // error result are returned together, so partial successes are still reported, while
            // other SQLExceptions propagate to the caller.
            counts = statement.preparedStatement.executeBatch();
        } catch (BatchUpdateException e) {
            counts = e.getUpdateCounts();
            //Build error for Exceptions
            newQueryResult = QueryResult.newErrorResult(ExceptionFactory.fromSqlException(e));
        }
        return QueryResult.newBatchResult(counts, null, newQueryResult);
    }

    // Subclasses may override to map driver specific types
    public int getDriverCustomMappedType(int sqlType, int precision) {
        // The precision argument is ignored here; only the SQL type is mapped through
        // TypeMapper.mapSqlType.
        return TypeMapper.mapSqlType(sqlType);
    }

    @Override
    public QueryResult initializeNonResultSetDBMetaDataForPassthru() {
        PassthruMetaData api = null;
        QueryResult queryResult = null;
        try {
            // The populated PassthruMetaData object becomes the single cell of a single row with
            // empty column metadata. A failure is returned as an error result instead of being
            // thrown, unlike the other methods in this class.
            api = new PassthruMetaData();
            api.populate(connection.getMetaData());
            Object[] rowvalues = new Object[]{api};
            ParameterBatch parameterBatch = new ArrayRowCollector();
            parameterBatch.add(rowvalues);
            queryResult = QueryResult.newDataResult(parameterBatch);
            queryResult.metaData = ResultCallback.EMPTY;
        } catch (SQLException e) {
            queryResult = QueryResult.newErrorResult(e);
        }
        return queryResult;
    }
}
