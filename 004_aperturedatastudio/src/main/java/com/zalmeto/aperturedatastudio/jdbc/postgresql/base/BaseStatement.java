package com.zalmeto.aperturedatastudio.jdbc.postgresql.base;

import com.zalmeto.aperturedatastudio.jdbc.postgresql.util.ObjectList;

import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The statement engine of a connection: BaseConnection gives it a parsed query and parameters,
 * then reads its results. A subclass speaks the server's protocol.
 */
public abstract class BaseStatement {

  protected ParsedQuery query;
  protected StatementContext context = new StatementContext();
  /** The ParameterSet of each execution; one for a single execution, null for a batch of SQL texts. */
  public ObjectList batchParams;
  protected StatementExecutor executor = new StatementExecutor(this);
  protected Warnings warnings;
  protected SessionContext session;
  /** Generated keys: every column (returningAll) or the named ones. */
  public boolean returningAll;
  public String[] returningColumns;
  public int maxRows;
  /** 0 when results come as rows of the statement. */
  protected int resultMode;
  private ParameterDescriptor[] descriptors;

  public void initialize(BaseConnection conn, Warnings resources) {
    warnings = resources;
    context.exceptions = conn.exceptions;
    context.properties = conn.properties;
    session = new SessionContext(conn);
  }

  /** The parse flags for a SQL text of this statement. */
  public int translateSql(String sql) {
    return context.escapeProcessing ? ParsedQuery.FLAG_ESCAPES : ParsedQuery.FLAG_NONE;
  }

  /** Parses a SQL text with the settings of this statement. */
  public ParsedQuery parse(String sql) throws SQLException {
    return new ParsedQuery(sql, translateSql(sql), new ParsedQuery.QueryFlags(context.escapeProcessing, context.nativeSql, context.parameterMarkers), session, context.exceptions);
  }

  /** A query that holds a batch of SQL texts, added with addBatch. */
  public ParsedQuery newBatchQuery() throws SQLException {
    return new ParsedQuery(context.escapeProcessing, session, context.exceptions);
  }

  public void setQuery(ParsedQuery query) throws SQLException {
    this.query = query;
    descriptors = null;
  }

  public ParsedQuery getQuery() {
    return query;
  }

  /**
   * Parameters given as text (null for SQL NULL) as the parameters of one execution; the
   * executions of the query share the descriptions the server gives.
   */
  public ParameterSet newParameters(String[] values) {
    ParameterSet set = new ParameterSet(values.length, context.exceptions, this);
    if (descriptors == null || descriptors.length != values.length) {
      descriptors = set.descriptors;
    }
    set.descriptors = descriptors;
    for (int i = 0; i < values.length; i++) {
      set.parameters[i] = new Parameter(Types.VARCHAR, new DataValue(DataValue.kindFor(Types.VARCHAR), values[i]));
    }
    executor.currentParameters = set;
    return set;
  }

  /**
   * Reads the results of the execution, every one for a text of several statements; the first
   * result set, or else the first update count (0 for a statement without one), is returned.
   */
  public ImplConnection.Result readResults() throws SQLException {
    ImplConnection.Result result = null;
    boolean haveRows = false;
    for (int kind = nextResultType(); kind != 1; kind = nextResultType()) {
      if (kind == 2) {
        BaseResultSet rows = createResultSet(0);
        try {
          ResultMetadata md = getResultMetadata(null);
          if (!haveRows) {
            haveRows = true;
            result = new ImplConnection.Result();
            for (int c = 0; c < md.getFieldCount(); c++) {
              result.names.add(md.getField(c).name);
              result.typeOids.add(md.getField(c).typeOid);
            }
            while (rows.next()) {
              String[] row = new String[md.getFieldCount()];
              for (int c = 0; c < row.length; c++) {
                DataValue v = rows.getValue(c + 1, rows.currentRow);
                row[c] = v == null || v.isNull() ? null : v.getString(-1, context.exceptions);
              }
              result.rows.add(row);
            }
          }
        } finally {
          rows.close();
        }
        if (!query.isSimpleStatement()) {
          // A single statement has nothing after its rows but the end of the exchange.
          discardResults();
          break;
        }
      } else if (kind == 3 && result == null) {
        result = new ImplConnection.Result();
        result.updateCount = getUpdateCount();
      }
    }
    if (result == null) {
      result = new ImplConnection.Result();
      result.updateCount = 0;
    }
    return result;
  }

  /**
   * The output parameters of the execution as one row, a column per parameter (null for an input
   * one), each typed as the result column it was read from.
   */
  public ImplConnection.Result readOutputs() throws SQLException {
    ParameterSet set = (ParameterSet) batchParams.get(0);
    ResultMetadata md = getResultMetadata(null);
    ImplConnection.Result result = new ImplConnection.Result();
    String[] row = new String[set.getCount()];
    for (int i = 0, field = 0; i < row.length; i++) {
      DataValue v = set.outputParameters[i] == null ? null : set.outputParameters[i].getOutputValue();
      result.names.add(String.valueOf(i + 1));
      result.typeOids.add(set.outputParameters[i] == null || md == null || field >= md.getFieldCount() ? 0 : md.getField(field++).typeOid);
      row[i] = v == null || v.isNull() ? null : v.getString(-1, context.exceptions);
    }
    result.rows.add(row);
    return result;
  }

  /**
   * Makes the query, a {call ...} escape, a call: of a function whose result is the first
   * parameter when functionCall, whose parameters are then described from the catalog.
   */
  public void setCall(String function, boolean functionCall) throws SQLException {
    throw new java.sql.SQLFeatureNotSupportedException("setCall");
  }

  protected BatchUpdateException buildBatchUpdateException(SQLException e, int[] updateCounts) {
    return new BatchUpdateException(e.getMessage(), e.getSQLState(), e.getErrorCode(), updateCounts, e);
  }

  /** The exception of a batch that failed at row limit; rows from there on count as failed. */
  public BatchUpdateException createBatchUpdateException(SQLException e, int[] updateCounts, int limit) throws SQLException {
    java.util.Arrays.fill(updateCounts, limit, updateCounts.length, java.sql.Statement.EXECUTE_FAILED);
    return buildBatchUpdateException(e, updateCounts);
  }

  public abstract void prepare(ParameterSet parameters) throws SQLException;

  public abstract void execute() throws SQLException;

  /** 1 no more results, 2 a result set, 3 an update count. */
  public abstract int nextResultType() throws SQLException;

  public abstract ResultMetadata getResultMetadata(ResultMetadata fields) throws SQLException;

  public abstract int getUpdateCount() throws SQLException;

  public abstract void close() throws SQLException;

  public abstract void cancel() throws SQLException;

  public abstract void discardResults() throws SQLException;

  public abstract ResultMetadata getGeneratedKeysMetadata() throws SQLException;

  public abstract BaseResultSet getGeneratedKeys() throws SQLException;

  public abstract boolean usesStandardBatch();

  public abstract boolean usesMultiRowInsert();

  public abstract int getMaxParameterCount();

  public abstract boolean supportsBatchUpdates();

  public abstract void executeBatch() throws SQLException;

  public abstract int[] getBatchUpdateCounts() throws SQLException;

  public abstract BaseResultSet createResultSet(int holdability) throws SQLException;

  public abstract BaseResultSet createGeneratedKeysResultSet() throws SQLException;

  public abstract int getResultSetKind();

  public abstract String getCursorName();

  public abstract void describeParameters(ParameterSet parameters) throws SQLException;

  public abstract void setConnection(BaseConnection connection);

  public abstract void addResultRows(BaseResultSet rows) throws SQLException;

  public abstract String getStatementName();

  public abstract void setStatementName(String name);
}
