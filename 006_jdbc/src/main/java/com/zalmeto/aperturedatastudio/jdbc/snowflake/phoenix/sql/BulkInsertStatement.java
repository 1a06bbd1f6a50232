/*
 * Runs a bulk load into a database table through a job obtained from the session's store for that
 * table. The constructor records the session, catalog and request, then builds result column
 * metadata from the request's columns, preferring attributes of a mapped column in another table
 * when the row descriptor supplies one. executeBulkInsert must run first: it creates and opens the
 * job and returns a one-row result holding the job's identifier and count. loadRows then submits
 * batches of rows to that job and returns their row errors, and fetchBatchErrors collects the
 * job's accumulated errors and clears the job reference.
 */
package com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql;

import java.util.ArrayList;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.DataStreamOperation;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.ResultBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.io.RowErrorInfo;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.ColumnPair;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.Column;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.DbTableMeta;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.api.metadata.RowDescriptor;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.error.SqlErrors;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ArrayRowCollector;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.navigator.ParameterBatch;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.QueryResult;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.result.ResultCallback;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.NumericLimits;
import com.zalmeto.aperturedatastudio.jdbc.snowflake.phoenix.sql.types.VarcharType;

/** Statement for bulk insert. */
public class BulkInsertStatement extends DataChangeStatement {

  /**
   * Supplies the store for the target table and the writability check done before each batch.
   */
  Session session;

  /**
   * Same object as the catalog, cast so its table can pick the store; released once the job is
   * open.
   */
  BatchStatementSpec bulkTable;

  /**
   * Passed whole to createBulkJob, and its mode, table, columns, descriptor and key column are
   * copied into every ResultBatch.
   */
  DataStreamOperation.OperationSettings bulkRequest;

  /**
   * Set by executeBulkInsert and cleared by fetchBatchErrors, so loadRows and fetchBatchErrors
   * depend on an executeBulkInsert having run since the last clear.
   */
  DataStreamOperation bulkJob;

  /**
   * May be null, in which case initColumns takes every column's attributes from the catalog alone.
   */
  RowDescriptor tableMetadata;

  BulkInsertStatement(
      Session session,
      Names.NameSpace names,
      ColumnCatalog table,
      DataStreamOperation.OperationSettings request)
      throws SqlException {
    this.session = session;
    nameSpace = names;
    catalog = table;
    // Throws ClassCastException if the catalog is not a BatchStatementSpec.
    bulkTable = (BatchStatementSpec) table;
    tableMetadata = request.rowDescriptor;
    bulkRequest = request;
    // Must come last, since initColumns reads bulkRequest, tableMetadata and catalog.
    initColumns();
  }

  /** Creates and opens the bulk job; the result holds the job's identifier and count. */
  QueryResult executeBulkInsert() {
    Object cursor = null;

    DbTableMeta table = bulkTable.table;

    bulkJob = session.getStoreFor(table).createBulkJob(bulkRequest);

    // Opened before the count is read below.
    bulkJob.open();

    // Result has two columns: the job identifier as text, then the count as a number.
    QueryResult result = new QueryResult(3);
    result.navigator = new ArrayRowCollector(1);
    result.metaData = ResultCallback.allocate(2);
    result.metaData.columnTypes[0] = new VarcharType(12, 18L);
    result.metaData.converters[0] = new ConversionException();
    result.metaData.columnTypes[1] = new NumericLimits(4, 10L, 0);
    result.metaData.converters[1] = new ConversionException();

    int count = bulkJob.getCount();
    Object[] row = new Object[2];
    row[0] = bulkJob.getIdentifier();
    row[1] = count;
    result.getParameterBatch().addRow(row);

    // The spec is released only after the job exists and its values have been copied into the
    // result.
    bulkTable.release();

    return result;
  }

  @Override
  public ResultCallback describeResult() {
    return null;
  }

  /**
   * Use the bulk request to build the result metadata for the bulk job. If the supplied
   * RowDescriptor maps a column to a column of another table, that table's column supplies the
   * column attributes.
   */
  void initColumns() {
    Column[] columns = bulkRequest.columns;
    int columnCount = bulkRequest.columns.length;
    // One metadata slot per request column, in request order.
    resultMeta = ResultCallback.allocateColumns(columnCount);
    resultMeta.types = new int[columnCount];
    for (int ii = 0; ii < columnCount; ii++) {
      Column column = columns[ii];
      // This ordinal keys both the catalog lookup and the descriptor's column pair lookup.
      int ord = column.getColumnIndex();
      ColumnInfo baseTableColumn = catalog.getColumn(ord);
      // Default type; replaced below only when the mapped column is found in the other table.
      resultMeta.types[ii] = column.getSqlType();

      // If the supplied descriptor has a column pair for this column, try to find the table
      // column it identifies and use its type and attributes.

      if (tableMetadata != null) {
        ColumnPair viewColumnPair = tableMetadata.getColumnPair(ord);

        if (viewColumnPair != null) {
          Column viewColumn = viewColumnPair.getColumn();
          DbTableMeta viewTableMeta = viewColumn.getParentTable();

          // This local catalog hides the field for the rest of the block; the lookup uses the
          // mapped column's table and schema names.
          ColumnCatalog catalog =
              this.catalog.database.identifiers.find(
                  null, viewTableMeta.getName(), viewTableMeta.getSchema().getName());

          if (catalog != null) {
            int tableColumnOrdinal = catalog.findColumn(viewColumn.getName());
            // A result of -1 means the name is absent, so the base table's column is kept.
            if (tableColumnOrdinal != -1) {
              baseTableColumn = catalog.getColumn(tableColumnOrdinal);
              resultMeta.types[ii] = viewColumn.getSqlType();
            }
          }
        }
      }

      resultMeta.names[ii] = baseTableColumn.getName();
      resultMeta.columnTypes[ii] = baseTableColumn.getType();

      if (resultMeta.columnTypes[ii] == null) {
        // Raised when the chosen column has no type, stopping metadata construction partway.
        throw SqlErrors.createError(5567);
      }

      boolean identity = baseTableColumn.isIdentity();

      // Marked nullable only when the column allows nulls and is not an identity column; a
      // nullable identity column gets 0.
      resultMeta.nullable[ii] = (baseTableColumn.isNullable()) && !identity ? (byte) 1 : (byte) 0;

      resultMeta.flags[ii] = 1;
    }
  }

  /**
   * Adds the supplied rows to a batch, submits the batch to the bulk job and returns the batch's
   * row errors.
   */
  QueryResult loadRows(QueryResult result) throws SqlException {
    // Checked before any batch is built, so a failure leaves the job untouched.
    session.checkWritable();
    ParameterBatch rows = result.getParameterBatch();
    int rowCount = rows.getSize();
    ResultBatch batch =
        new ResultBatch(
            bulkRequest.mode,
            bulkRequest.table,
            bulkRequest.columns,
            bulkRequest.rowDescriptor,
            bulkRequest.keyColumn,
            rowCount);

    // The first next() call positions on the first row; an empty parameter batch submits a batch
    // with no rows.
    for (boolean haveRow = rows.next(); haveRow; haveRow = rows.next()) {
      batch.addRow(rows.getRow());
    }

    // Errors are read from the batch only after this call returns.
    bulkJob.process(batch);

    // Propagate error information from a batch back to JDBC.

    QueryResult output = new QueryResult(3);
    output.navigator = new ArrayRowCollector(1);
    output.metaData = ResultCallback.allocate(4);
    output.metaData.columnTypes[0] = new NumericLimits(4, 10L, 0);
    output.metaData.converters[0] = new ConversionException();
    output.metaData.columnTypes[1] = new NumericLimits(4, 10L, 0);
    output.metaData.converters[1] = new ConversionException();
    output.metaData.columnTypes[2] = new VarcharType(12, 4000L);
    output.metaData.converters[2] = new ConversionException();
    output.metaData.columnTypes[3] = new VarcharType(12, 18L);
    output.metaData.converters[3] = new ConversionException();

    int batchErrs = batch.getErrorCount();
    // One output row per error, holding row number, column, message and SQL state; with no errors
    // the result has metadata but no rows.
    for (int errNo = 0; errNo < batchErrs; errNo++) {
      RowErrorInfo err = batch.getError(errNo);
      Object[] errorInfo = new Object[4];
      errorInfo[0] = err.getRowNumber();
      errorInfo[1] = err.getColumn();
      errorInfo[2] = err.getMessage();
      errorInfo[3] = err.getSqlState();
      output.navigator.addRow(errorInfo);
    }
    return output;
  }

  /**
   * Collects the bulk job's errors, starting at the given result's start row, and releases the
   * bulk job.
   */
  QueryResult fetchBatchErrors(QueryResult cursor) throws SqlException {
    int startRow = cursor.startRow;
    ArrayList<RowErrorInfo> report = new ArrayList<>();
    // Appends the job's errors from startRow onward into the list.
    bulkJob.fill(startRow, report); 
    QueryResult output = new QueryResult(3);
    output.navigator = new ArrayRowCollector(1);
    // Same layout as loadRows's error result, with a table number column added first.
    output.metaData = ResultCallback.allocate(5);
    output.metaData.columnTypes[0] = new NumericLimits(4, 10L, 0);
    output.metaData.converters[0] = new ConversionException();
    output.metaData.columnTypes[1] = new NumericLimits(4, 10L, 0);
    output.metaData.converters[1] = new ConversionException();
    output.metaData.columnTypes[2] = new NumericLimits(4, 10L, 0);
    output.metaData.converters[2] = new ConversionException();
    output.metaData.columnTypes[3] = new VarcharType(12, 4000L);
    output.metaData.converters[3] = new ConversionException();
    output.metaData.columnTypes[4] = new VarcharType(12, 18L);
    output.metaData.converters[4] = new ConversionException();

    for (int ii = 0; ii < report.size(); ii++) {
      RowErrorInfo errInfo = report.get(ii);
      Object[] errorInfo = new Object[5];
      errorInfo[0] = errInfo.getTableNumber();
      errorInfo[1] = errInfo.getRowNumber();
      errorInfo[2] = errInfo.getColumn();
      errorInfo[3] = errInfo.getMessage();
      errorInfo[4] = errInfo.getSqlState();
      output.navigator.addRow(errorInfo);
    }
    // Later loadRows or fetchBatchErrors calls need a new executeBulkInsert to recreate the job.
    bulkJob = null;
    return output;
  }
}
