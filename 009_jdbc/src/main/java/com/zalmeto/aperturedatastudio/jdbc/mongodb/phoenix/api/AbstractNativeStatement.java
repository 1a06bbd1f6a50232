/*
 * Forwards the driver's native calls to a JDBC Connection held in a field: catalog metadata
 * lookups, passthru SQL prepare and execute, parameter batches and transaction control. Metadata
 * result sets are copied row by row into an in-memory RowBuffer, described by a fixed column
 * layout chosen by a metadata type number. prepareNativeDQML stores a PreparedStatement and its
 * parameter count on the NativeStatement, and executeNativeDQML and executeNativeParameterBatch
 * later read both from it. executeNativeDQML returns only a descriptor and leaves the live
 * ResultSet on the NativeStatement for reading rows. Most SQLExceptions are turned into driver
 * exceptions through ErrorFactory and thrown, though a few paths return an empty or error result
 * instead.
 */
package com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api;

import com.zalmeto.aperturedatastudio.jdbc.mongodb.base.BaseDatabaseMetaData;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.NativeStatement;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.AbstractQuery;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.io.ResultContext;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.metadata.MetaDatabase;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.query.NestedSelect;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.api.type.DataType;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlException;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.SqlSession;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.ValueHolder;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowBuffer;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.navigator.RowNavigator;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.result.ResultDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.phoenix.sql.types.SqlTypes;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.portal.impl.props.ConnectionOptions;
import com.zalmeto.aperturedatastudio.jdbc.mongodb.util.annotation.SecurityReview;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Provides implementation of calls to the native driver for most generator calls including DML statements.
 * SQL exceptions thrown by the native driver are wrapped through ErrorFactory.
 */
public abstract class AbstractNativeStatement extends RestSession {

  /**
   * The native JDBC connection that every metadata, execute and transaction call here goes
   * through; close sets it to null.
   */
  protected Connection connection;
  /**
   * Only matters for metadata type 5: when false, columns 4 to 6 of that layout are filled with
   * synthetic integers instead of being read from the native result set.
   */
  protected boolean includeKeyColumns = true;


  protected AbstractNativeStatement(DriverApiBase driverApi, ResultContext context,
      ConnectionOptions options,
      ConnectionOptions props, MetaDatabase metaDatabase) {
    super(driverApi, context, options, props, metaDatabase);
  }

  @Override
  public void close() {
    // A second close finds the field already null and does nothing.
    if (this.connection != null) {
      try {
        this.connection.close();
        // The field is cleared only after a successful close, so if close throws, the connection
        // stays referenced.
        this.connection = null;
      } catch (SQLException e) {
        throw ErrorFactory.fromSqlException(e);
      }
    }
  }

  @Override
  public String getNativeCommandText(NestedSelect select) throws PhoenixException {
    // Returns null, so no native command text is produced from a nested select here.
    return null;
  }

  @Override
  public AbstractQuery getPassthruStatement(String sqle) {
    // The statement made here is what executeNativeDQML, prepareNativeDQML and
    // executeNativeParameterBatch cast the AbstractQuery back to, so they expect queries built by
    // this method.
    return new NativeStatement(sqle);
  }

  @Override
  public QueryResult getCatalogsNative() throws SQLException {
    ResultSet rs = this.connection.getMetaData().getCatalogs();
    // Each metadata getter passes its own number to readResultSet, which uses it to choose the
    // column layout from BaseDatabaseMetaData; this one uses 8.
    return this.readResultSet(rs, 8);
  }

  @Override
  public QueryResult getSchemasNative(String catalog, String pattern) throws SQLException {
    ResultSet rs = this.connection.getMetaData().getSchemas(catalog, pattern);
    return this.readResultSet(rs, 15);
  }

  @Override
  public QueryResult getTabletypesNative() throws SQLException {
    ResultSet rs = this.connection.getMetaData().getTableTypes();
    return this.readResultSet(rs, 4);
  }

  @Override
  public QueryResult getTypeInfoNative() throws SQLException {
    ResultSet rs = this.connection.getMetaData().getTypeInfo();
    return this.readResultSet(rs, 3);
  }

  @Override
  public QueryResult getTablesNative(String catalog, String schema, String table, String[] types)
      throws SQLException {
    ResultSet rs = this.connection.getMetaData().getTables(catalog, schema, table, types);
    return this.readResultSet(rs, 1);
  }

  @Override
  public QueryResult getColumnsNative(String catalog, String schema, String table, String pattern)
      throws SQLException {
    ResultSet rs = this.connection.getMetaData().getColumns(catalog, schema, table, pattern);
    return this.readResultSet(rs, 2);
  }

  @Override
  public QueryResult getColumnPrivilegesNative(String catalog, String schema, String table,
      String pattern) throws SQLException {
    ResultSet rs = this.connection.getMetaData().getColumnPrivileges(catalog, schema, table, pattern);
    return this.readResultSet(rs, 9);
  }

  @Override
  public QueryResult getTablePrivilegesNative(String catalog, String schemaPattern,
      String tableNamePattern) throws SQLException {
    ResultSet rs = this.connection.getMetaData().getTablePrivileges(catalog, schemaPattern, tableNamePattern);
    return this.readResultSet(rs, 16);
  }

  @Override
  public QueryResult getPrimaryKeysNative(String catalog, String schema, String table)
      throws SQLException {
    ResultSet rs = this.connection.getMetaData().getPrimaryKeys(catalog, schema, table);
    return this.readResultSet(rs, 14);
  }

  @Override
  public QueryResult getIndexInfoNative(String catalog, String schema, String table,
      boolean unique, boolean approximate) throws SQLException {
    ResultSet rs = this.connection.getMetaData().getIndexInfo(catalog, schema, table, unique, approximate);
    return this.readResultSet(rs, 13);
  }

  @Override
  public QueryResult getImportedKeysNative(String catalog, String schema, String table)
      throws SQLException {
    ResultSet rs = this.connection.getMetaData().getImportedKeys(catalog, schema, table);
    return this.readResultSet(rs, 12);
  }

  @Override
  public QueryResult getExportedKeysNative(String catalog, String schema, String table)
      throws SQLException {
    ResultSet rs = this.connection.getMetaData().getExportedKeys(catalog, schema, table);
    return this.readResultSet(rs, 11);
  }

  @Override
  public QueryResult getCrossReferenceNative(String parentCatalog, String parentSchema,
      String parentTable, String foreignCatalog, String foreignSchema, String foreignTable)
      throws SQLException {
    ResultSet rs = this.connection.getMetaData().getCrossReference(parentCatalog, parentSchema, parentTable,
        foreignCatalog, foreignSchema, foreignTable);
    return this.readResultSet(rs, 10);
  }

  @Override
  public QueryResult getFunctionsNative(String catalog, String schemaPattern, String functionNamePattern)
      throws SQLException {
    ResultSet rs = this.connection.getMetaData().getFunctions(catalog, schemaPattern, functionNamePattern);
    return this.readResultSet(rs, 23);
  }

  @Override
  public QueryResult getFunctionColumnsNative(String catalog, String schemaPattern,
      String functionNamePattern, String columnNamePattern) throws SQLException {
    ResultSet rs = this.connection.getMetaData().getFunctionColumns(catalog, schemaPattern, functionNamePattern,
        columnNamePattern);
    return this.readResultSet(rs, 24);
  }

  @Override
  public QueryResult getProceduresNative(String catalog, String schemaPattern,
      String procedureNamePattern) throws SQLException {
    ResultSet rs = this.connection.getMetaData().getProcedures(catalog, schemaPattern, procedureNamePattern);
    return this.readResultSet(rs, 5);
  }

  @Override
  public QueryResult getProcedureColumnsNative(String catalog, String schemaPattern,
      String procedureNamePattern, String columnNamePattern) throws SQLException {
    ResultSet rs = this.connection.getMetaData().getProcedureColumns(catalog, schemaPattern, procedureNamePattern,
        columnNamePattern);
    return this.readResultSet(rs, 6);
  }

  @Override
  public QueryResult getBestRowIdentifierNative(String catalog, String schema, String table,
      int scope, boolean nullable) throws SQLException {
    // Only getBestRowIdentifier itself is guarded below; a failure in getMetaData still propagates
    // as an SQLException.
    DatabaseMetaData databaseMetaData = this.connection.getMetaData();
    ResultSet rs = null;
    try {
      rs = databaseMetaData.getBestRowIdentifier(catalog, schema, table, scope, nullable);
    } catch (SQLException sqle) {
      // A failing native lookup yields an empty result rather than an error.
      return QueryResult.EMPTY;
    }
    return this.readResultSet(rs, 7);

  }

  @Override
  public QueryResult getVersionColumnsNative(String catalog, String schema, String table)
      throws SQLException {
    ResultSet rs = this.connection.getMetaData().getVersionColumns(catalog, schema, table);
    return this.readResultSet(rs, 18);
  }

  /**
   * Copies a native metadata result set into a buffered result, using the driver's own
   * column layout for the given metadata type.
   */
  private QueryResult readResultSet(ResultSet rs, int metadataType) throws SQLException {
    // The rows are buffered in full, and the native result set is closed before returning.
    RowNavigator nav = new RowBuffer();
    QueryResult result = QueryResult.of(nav);
    ResultSetMetaData rsmd = rs.getMetaData();
    result.descriptor = this.buildColumnDescriptors(rsmd, metadataType);
    int jdbcColCount = rsmd.getColumnCount();
    int phxoColCount = result.descriptor.getColumnCount();
    // Both branches give phxoColCount, so the loop below always runs over the descriptor's column
    // count, not the native one.
    int expectedColcount = (jdbcColCount == phxoColCount ? jdbcColCount : phxoColCount);
    while (rs.next()) {
      java.lang.Object[] values = new java.lang.Object[phxoColCount];
      int valueIndex = 0;
      for (int i = 0; i < expectedColcount; i++) {
        // For procedures (type 5) without key columns, 0-based positions 3 to 5 get -1 and
        // valueIndex stays put. For example, i = 6 reads native column 4, because the three
        // synthetic slots consumed no native column.
        if (metadataType == 5 && !this.includeKeyColumns && i > 2
            && i < 6) {
          values[i] = NativeStatement.convertValue(Integer.valueOf(-1),
              SqlTypes.INTEGER_TYPE);
        } else {
          values[i] = NativeStatement.convertValue(rs.getObject(valueIndex + 1),
              result.descriptor.types[i]);
          // valueIndex advances only when a native column is actually read, which keeps it aligned
          // with the native result set.
          ++valueIndex;
        }
      }
      nav.add(values);
    }
    // The native result set is closed only after all rows are read, so an exception while reading
    // skips this close.
    rs.close();
    return result;
  }

  /**
   * The layout, meaning column count and names for the synthetic columns, comes from
   * BaseDatabaseMetaData, while labels and types for the other columns come from the native
   * metadata.
   */
  protected ResultDescriptor buildColumnDescriptors(ResultSetMetaData rsmd, int metadataType)
      throws SQLException {
    BaseDatabaseMetaData.MetaColumn[] metaColumns = BaseDatabaseMetaData
        .getMetaColumns(metadataType);
    final int colCount = metaColumns.length;
    ResultDescriptor descriptor = ResultDescriptor.create(colCount);
    int metaColIndex = 1;
    int rsColIndex = 1;
    while (metaColIndex <= colCount) {
      // Mirrors the skip in readResultSet: metaColIndex 4 to 6 become INTEGER columns named from
      // the layout, and rsColIndex is decremented so the increment below leaves it unchanged. For
      // example, rsColIndex is still 4 when metaColIndex reaches 7.
      if (metadataType == 5 && !this.includeKeyColumns && metaColIndex > 3
          && metaColIndex < 7) {
        // The catalog, schema and table names here are read at native index metaColIndex - 1 (3, 4
        // and 5), not at rsColIndex.
        descriptor.holders[metaColIndex - 1] = new ValueHolder(
            rsmd.getCatalogName(metaColIndex - 1),
            rsmd.getSchemaName(metaColIndex - 1),
            rsmd.getTableName(metaColIndex - 1), metaColumns[metaColIndex
                - 1].getName());
        descriptor.labels[metaColIndex - 1] = metaColumns[metaColIndex - 1].getName();
        descriptor.types[metaColIndex - 1] = SqlTypes.INTEGER_TYPE;
        --rsColIndex;
      } else {
        descriptor.holders[metaColIndex - 1] = new ValueHolder(
            rsmd.getCatalogName(rsColIndex), rsmd.getSchemaName(rsColIndex),
            rsmd.getTableName(rsColIndex), rsmd.getColumnName(rsColIndex));
        descriptor.labels[metaColIndex - 1] = rsmd.getColumnLabel(rsColIndex);
        // The type combines the mapped driver type with the native precision and scale;
        // mapJdbcType can be overridden to change the mapping.
        descriptor.types[metaColIndex - 1] = SqlTypes.create(
            this.mapJdbcType(rsmd.getColumnType(rsColIndex),
                rsmd.getPrecision(rsColIndex)),
            rsmd.getPrecision(rsColIndex), rsmd.getScale(rsColIndex));
      }
      ++metaColIndex;
      ++rsColIndex;
    }
    return descriptor;
  }

  @Override
  @SecurityReview(reviewDate = "2021-04-05", author = "jdoe", reference = "89:passthru-sql")
  public QueryResult executeNativeDQML(SqlSession session, AbstractQuery stmt, String deniedQuery) {
    // The cast needs a query created by getPassthruStatement.
    NativeStatement statement = (NativeStatement) stmt;
    QueryResult result = new QueryResult(34);

    try {
      ResultSet rs = null;
      // A prepared statement exists only after prepareNativeDQML; otherwise the SQL text is
      // executed directly on a new Statement.
      if (statement.preparedStatement != null) {
        if (statement.getParamCount() != 0) {
          // Values come from the session state; with a null session or null values, nothing is
          // bound and the statement runs with whatever parameters it already has.
          Object[] values = ((session == null) ? null : session.state.getValues());
          for (int i = 0; values != null && i < values.length; i++) {
            statement.preparedStatement.setObject(i + 1, values[i]);
          }
        }
        statement.preparedStatement.execute();
        rs = statement.preparedStatement.getResultSet();
        // Without a result set the update count is reported.
        if (rs == null) {
          return updateCountResult(statement.preparedStatement.getUpdateCount());
        }
      } else {
        // This statement is closed here only on the update-count path and on failure; when it
        // yields a result set, it stays open behind the result set kept on the NativeStatement.
        Statement st = this.connection.createStatement();
        try {
          if (!st.execute(deniedQuery)) {
            int updateCount = st.getUpdateCount();
            st.close();
            return updateCountResult(updateCount);
          } else {
            rs = st.getResultSet();
          }
        } catch (SQLException e) {
          st.close();
          // Rethrown so the outer catch routes it to handleSqlException.
          throw e;
        }
      }
      result.mode = 3;
      // Only the descriptor is built here; rows are read later from the result set stored on the
      // statement.
      result.descriptor = buildResultDescriptor(rs.getMetaData());
      statement.resultSet = rs;
    } catch (SQLException e) {
      return handleSqlException(e);
    }
    return result;
  }

  protected QueryResult handleSqlException(SQLException e) {
    // Always throws, so the return type only lets callers write return handleSqlException(e);
    // subclasses may override it.
    throw ErrorFactory.createException(e.getMessage(), e.getSQLState(), e.getErrorCode());
  }

  /**
   * Every outcome gets a zero-column descriptor, so callers see no columns for a DML result.
   */
  private QueryResult updateCountResult(long rowcount) {
    QueryResult result = null;
    // Zero, or the negative count JDBC reports when the result is not an update count, gives an
    // empty result plus a NO_DATA warning.
    if (rowcount <= 0L) {
      this.addWarning(SqlException.NO_DATA);
      result = QueryResult.EMPTY;
    } else if (rowcount == 1) {
      result = QueryResult.ONE_ROW;
    } else {
      // Counts above int range are clamped. For example, 3,000,000,000 becomes 2,147,483,647.
      int updateCount = (int) Math.min(rowcount, Integer.MAX_VALUE);
      result = new QueryResult(1, updateCount);
    }
    result.descriptor = ResultDescriptor.create(0);
    return result;
  }

  /**
   * Unlike buildColumnDescriptors, this describes the native columns one to one and also records
   * nullability, searchability and extras.
   */
  private ResultDescriptor buildResultDescriptor(ResultSetMetaData rsmd)
      throws SQLException {
    int colCount = rsmd.getColumnCount();
    ResultDescriptor descriptor = ResultDescriptor.create(colCount);
    for (int i = 1; i <= colCount; ++i) {
      descriptor.holders[i - 1] = new ValueHolder(rsmd.getCatalogName(i),
          rsmd.getSchemaName(i), rsmd.getTableName(i),
          rsmd.getColumnName(i));
      descriptor.labels[i - 1] = rsmd.getColumnLabel(i);
      descriptor.types[i - 1] = SqlTypes.create(
          this.mapJdbcType(rsmd.getColumnType(i), rsmd.getPrecision(i)),
          rsmd.getPrecision(i), rsmd.getScale(i));
      int isNullable = rsmd.isNullable(i);
      // Only JDBC columnNullable (1) counts as nullable; columnNullableUnknown is treated as not
      // nullable.
      descriptor.holders[i - 1].setNullable(isNullable == 1);
      boolean isSearchable = rsmd.isSearchable(i);
      descriptor.holders[i - 1].setSearchable(isSearchable);
      descriptor.extras[i - 1] = this.getColumnExtra(rsmd, i);
    }
    return descriptor;
  }

  /**
   * Returns null here, so the extras stay null unless a subclass overrides this hook.
   */
  public String getColumnExtra(ResultSetMetaData metadata, int columnIndex) throws SQLException {
    return null;
  }

  @Override
  public QueryResult prepareNativeDQML(SqlSession session, AbstractQuery query,
      String deniedQuery) {
    NativeStatement statement = (NativeStatement) query;

    QueryResult result = QueryResult.of(new RowBuffer());

    try {
      // The prepared statement and the parameter count set next are the state that
      // executeNativeDQML and executeNativeParameterBatch rely on, so this must run first for
      // parameter binding.
      statement.preparedStatement = this.connection.prepareStatement(deniedQuery);
      statement.setParamCount(statement.preparedStatement.getParameterMetaData().getParameterCount());
      result.mode = 3;
      // JDBC allows getMetaData to return null when the shape of the result is not known before
      // execution, in which case an empty descriptor is used.
      if (statement.preparedStatement.getMetaData() == null) {
        result.descriptor = ResultDescriptor.EMPTY_DESCRIPTOR;
      } else {
        result.descriptor = buildResultDescriptor(statement.preparedStatement.getMetaData());
      }
      // The parameter descriptor is returned in rowMetadata, separate from the result column
      // descriptor.
      result.rowMetadata = buildParameterDescriptor(statement.preparedStatement.getParameterMetaData());
    } catch (SQLException e) {
      return handleSqlException(e);
    }
    return result;
  }

  private ResultDescriptor buildParameterDescriptor(ParameterMetaData params)
      throws SQLException {
    int paramCount = params.getParameterCount();
    ResultDescriptor descriptor = ResultDescriptor.createForParameters(paramCount);
    for (int i = 1; i <= paramCount; i++) {
      // Precision is passed on but ignored by the default mapJdbcType, so only the JDBC type code
      // decides the parameter type.
      descriptor.types[i - 1] =
          SqlTypes.fromJdbcType(
              this.mapJdbcType(params.getParameterType(i), params
                  .getPrecision(i)));
    }
    return descriptor;
  }

  @Override
  public void setAutoCommit(boolean enabled) {
    try {
      this.connection.setAutoCommit(enabled);
    } catch (SQLException e) {
      throw ErrorFactory.fromSqlException(e);
    }
  }

  @Override
  public void rollback() {
    try {
      this.connection.rollback();
    } catch (SQLException e) {
      throw ErrorFactory.fromSqlException(e);
    }
  }

  @Override
  public void commit() {
    try {
      this.connection.commit();
    } catch (SQLException e) {
      throw ErrorFactory.fromSqlException(e);
    }
  }

  @Override
  public boolean canExecuteParameterBatch(AbstractQuery q) {
    // Every query is reported as batchable, but executeNativeParameterBatch returns null when the
    // statement was never prepared.
    return true;
  }

  @Override
  @SecurityReview(author = "jdoe", reviewDate = "2021-05-05", reference = "89:passthru-sql")
  public QueryResult executeNativeParameterBatch(SqlSession session, AbstractQuery query,
      RowNavigator navParam) {
    NativeStatement statement = (NativeStatement) query;
    try {
      if (statement.preparedStatement == null) {
        // A null result, rather than an exception, signals that no prepared statement exists.
        return null;
      }
      java.lang.Object[] params;
      // addBatch runs after each row's parameters are bound, so each row becomes one batch
      // entry. With no parameters, each row adds an entry without binding any values.
      for (; navParam.hasNext(); statement.preparedStatement.addBatch()) {
        params = navParam.nextRow();
        // Values are bound positionally from 1; when the statement has no parameters, the row
        // values are ignored.
        for (int i = 0; statement.getParamCount() != 0 && i < params.length; i++) {
          statement.preparedStatement.setObject(i + 1, params[i]);
        }
      }
      return collectBatchResult(statement);
    } catch (SQLException e) {
      // Only non-batch SQLExceptions reach here, such as binding failures or non-batch errors from
      // executeBatch, and they are thrown; batch failures are handled in collectBatchResult.
      throw ErrorFactory.createException(e.getMessage(), e.getSQLState(), e.getErrorCode());
    }
  }

  @SecurityReview(author = "jdoe", reviewDate = "2024-07-01", reference = "89:passthru-sql")
  private QueryResult collectBatchResult(NativeStatement statement) throws SQLException {
    int[] updateCounts;
    QueryResult error = null;
    try {
      // On success, the counts come straight from executeBatch and no error result is attached.
      updateCounts = statement.preparedStatement.executeBatch();
    } catch (BatchUpdateException e) {
      // On a batch failure, the counts the driver reports before or up to the failure are kept,
      // and the error travels inside the result instead of being thrown.
      updateCounts = e.getUpdateCounts();
      error = QueryResult.fromError(ErrorFactory.fromSqlException(e));
    }
    return QueryResult.ofBatch(updateCounts, null, error);
  }

  // Maps a JDBC type code to the driver's type; precision is not used here.
  public int mapJdbcType(int columnType, int precision) {
    // All three descriptor builders call this, so overriding it changes column and parameter types
    // together.
    return DataType.toPhoenixType(columnType);
  }

  @Override
  public QueryResult initializeNonResultSetDBMetaDataForPassthru() {
    try {
      // The snapshot is loaded from the native metadata and returned as a single row with one
      // column holding the snapshot object, with an empty descriptor.
      DatabaseMetadataSnapshot metadata = new DatabaseMetadataSnapshot();
      DatabaseMetaData databaseMetaData = this.connection.getMetaData();
      metadata.loadFrom(databaseMetaData);
      Object row[] = new Object[1];
      row[0] = metadata;
      RowNavigator nav = new RowBuffer();
      nav.add(row);
      QueryResult result = QueryResult.of(nav);
      result.descriptor = ResultDescriptor.EMPTY_DESCRIPTOR;
      return result;
    } catch (SQLException e) {
      // Unlike the other paths, a failure here is returned as an error result instead of being
      // thrown.
      return QueryResult.fromError(e);
    }
  }

}
